/*
 * Collects the findings of a certificate check one setter at a time and turns them into a
 * CertificateCheckResult, whose constructor is package-private. Values never set stay false or
 * null.
 */
package com.priritor.samlwrapper.api;

/**
 * Builds a CertificateCheckResult; a later call overrides an earlier one for the same value.
 */
public class CertificateCheckResultBuilder {

    private boolean certificateSet;
    private String readable;
    private boolean privateKeySet;
    private boolean valid;
    private String message;

    public CertificateCheckResultBuilder certSet() {
        certificateSet = true;
        return this;
    }

    public CertificateCheckResultBuilder noCertSet() {
        certificateSet = false;
        return this;
    }

    public CertificateCheckResultBuilder readable(String readable) {
        this.readable = readable;
        return this;
    }

    public CertificateCheckResultBuilder privateKey() {
        privateKeySet = true;
        return this;
    }

    public CertificateCheckResultBuilder noPrivateKey() {
        privateKeySet = false;
        return this;
    }

    public CertificateCheckResultBuilder valid() {
        valid = true;
        return this;
    }

    public CertificateCheckResultBuilder inValid() {
        valid = false;
        return this;
    }

    public CertificateCheckResultBuilder message(String message) {
        this.message = message;
        return this;
    }

    /**
     * Each call makes a new result from the values at that moment, so the builder can be reused:
     * new CertificateCheckResultBuilder().certSet().build() gives certificateSet true,
     * privateKeySet and valid false, readable and message null.
     */
    public CertificateCheckResult build() {
        return new CertificateCheckResult(certificateSet, readable, privateKeySet, valid, message);
    }
}
