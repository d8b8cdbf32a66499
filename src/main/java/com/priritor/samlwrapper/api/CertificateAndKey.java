/*
 * Holds a certificate and its private key in two forms each, parsed object and PEM text, stored as
 * given, so keeping the forms in agreement falls to whoever constructs it.
 */
package com.priritor.samlwrapper.api;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A certificate and its private key, as objects and as PEM text.
 */
public class CertificateAndKey {

    /**
     * ExampleHost reads only the PEM forms, through Configuration.
     */
    private final X509Certificate certificate;
    private final String certificatePEM;
    private final PrivateKey privateKey;
    private final String privateKeyPEM;

    public CertificateAndKey(X509Certificate certificate, String certificatePEM, PrivateKey privateKey, String privateKeyPEM) {
        this.certificate = certificate;
        this.certificatePEM = certificatePEM;
        this.privateKey = privateKey;
        this.privateKeyPEM = privateKeyPEM;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public String getCertificatePEM() {
        return certificatePEM;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public String getPrivateKeyPEM() {
        return privateKeyPEM;
    }
}
