/*
 * Flow exception that always needs both a message and a cause, along with its tracker.
 */
package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

public class MessageReadingException extends SAMLWrapperException {

    public MessageReadingException(String message, Throwable cause, SAMLAuthenticationTracker tracker) {
        super(message, cause, tracker);
    }
}
