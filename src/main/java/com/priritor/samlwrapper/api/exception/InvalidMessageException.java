/*
 * Parent of the expired, duplicate-ID and signature-failure exceptions; one constructor takes a
 * message only, the other also keeps a cause.
 */
package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

public class InvalidMessageException extends SAMLWrapperException {

    public InvalidMessageException(String message, SAMLAuthenticationTracker tracker) {
        super(message, tracker);
    }

    public InvalidMessageException(String message, Throwable cause, SAMLAuthenticationTracker tracker) {
        super(message, cause, tracker);
    }
}
