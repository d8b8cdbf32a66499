package com.priritor.samlwrapper.api;

/**
 * What a check of a certificate and its private key found.
 */
public class CertificateCheckResult {

    private final boolean certificateSet;
    private final String readable;
    private final boolean privateKeySet;
    private final boolean valid;
    private final String message;

    /**
     * Package-private, so code outside this package gets a result only through
     * CertificateCheckResultBuilder.
     */
    CertificateCheckResult(boolean certificateSet, String readable, boolean privateKeySet, boolean valid, String message) {
        this.certificateSet = certificateSet;
        this.readable = readable;
        this.privateKeySet = privateKeySet;
        this.valid = valid;
        this.message = message;
    }

    /**
     * Set, readable and valid are kept apart, so a certificate can be set and still not be
     * readable or valid.
     */
    public boolean isCertificateSet() {
        return certificateSet;
    }

    /**
     * @return the certificate as text when it could be read, else null
     */
    public String getReadable() {
        return readable;
    }

    public boolean isPrivateKeySet() {
        return privateKeySet;
    }

    public boolean isValid() {
        return valid;
    }

    public String getMessage() {
        return message;
    }
}
