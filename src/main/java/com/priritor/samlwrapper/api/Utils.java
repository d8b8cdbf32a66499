package com.priritor.samlwrapper.api;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.servlet.http.HttpServletRequest;

public class Utils {

    /**
     * @return the request's method, URL with query and remote address, as a line for the tracker
     */
    public static String getRequestInfo(HttpServletRequest req) {
        // getRequestURL leaves out the query string, so it is appended here. A request without a
        // query string gets no trailing '?'.
        StringBuilder url = new StringBuilder(req.getRequestURL());
        if (req.getQueryString() != null) {
            url.append('?').append(req.getQueryString());
        }
        return req.getMethod() + " " + url + " from " + req.getRemoteAddr();
    }

    /**
     * @return true when AES keys of 256 bits are allowed
     */
    public static boolean isUnlimitedCryptoEnabled() {
        try {
            // Unrestricted policies report a limit of at least 256, so AES-256 keys pass this
            // check.
            return Cipher.getMaxAllowedKeyLength("AES") >= 256;
        } catch (NoSuchAlgorithmException e) {
            // A runtime without AES at all counts as not allowing 256-bit keys.
            return false;
        }
    }
}
