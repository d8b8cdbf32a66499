package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

/**
 * Base of the exceptions thrown while a SAML flow runs; keeps the tracker of that flow.
 */
public class SAMLWrapperException extends Exception {

    /**
     * Transient: a serialized copy of the exception loses its tracker and then returns null,
     * because the tracker type is not Serializable.
     */
    private final transient SAMLAuthenticationTracker tracker;

    public SAMLWrapperException(String message, SAMLAuthenticationTracker tracker) {
        super(message);
        this.tracker = tracker;
    }

    public SAMLWrapperException(Throwable cause, SAMLAuthenticationTracker tracker) {
        super(cause);
        this.tracker = tracker;
    }

    public SAMLWrapperException(String message, Throwable cause, SAMLAuthenticationTracker tracker) {
        super(message, cause);
        this.tracker = tracker;
    }

    /**
     * Returns the tracker as passed in, which may be null.
     */
    public SAMLAuthenticationTracker getTracker() {
        return tracker;
    }
}
