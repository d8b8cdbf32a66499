/*
 * Rejection whose message is "Unexpected message type" followed by the class name it is handed.
 */
package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

public class UnexpectedMessageTypeException extends SAMLWrapperException {

    public UnexpectedMessageTypeException(String className, SAMLAuthenticationTracker tracker) {
        super("Unexpected message type " + className, tracker);
    }
}
