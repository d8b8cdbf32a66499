/*
 * Flow exception in three shapes: message only, cause only, or both. A lower-level failure can be
 * wrapped without losing its text, and each shape keeps the flow's tracker.
 */
package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

public class MessageCreationException extends SAMLWrapperException {

    public MessageCreationException(String message, SAMLAuthenticationTracker tracker) {
        super(message, tracker);
    }

    public MessageCreationException(Throwable cause, SAMLAuthenticationTracker tracker) {
        super(cause, tracker);
    }

    public MessageCreationException(String message, Throwable cause, SAMLAuthenticationTracker tracker) {
        super(message, cause, tracker);
    }
}
