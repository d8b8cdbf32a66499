package com.priritor.samlwrapper.api.exception;

/**
 * Thrown by the caller's handler.
 */
public class SamlAuthenticationException extends Exception {

    /**
     * Extends Exception directly, so it carries no tracker, unlike the wrapper's own exceptions.
     */
    public SamlAuthenticationException(String message) {
        super(message);
    }
}
