package com.priritor.samlwrapper.api;

import com.priritor.samlwrapper.api.exception.CertUtilException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Reads certificates and private keys in PEM format.
 */
public interface CertUtil {

    /**
     * Reads one X.509 certificate from PEM text; failures come as CertUtilException.
     */
    X509Certificate readCertificate(String pemString) throws CertUtilException;

    /**
     * @param password the password of an encrypted key, else null
     */
    PrivateKey readPrivateKey(String pemString, String password) throws CertUtilException;
}
