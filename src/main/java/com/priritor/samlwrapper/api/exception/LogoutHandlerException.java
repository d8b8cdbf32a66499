package com.priritor.samlwrapper.api.exception;

/**
 * Thrown by the caller's handler.
 */
public class LogoutHandlerException extends Exception {

    /**
     * Extends Exception directly, so unlike the wrapper's own exceptions it carries no tracker.
     */
    public LogoutHandlerException(String message) {
        super(message);
    }
}
