/*
 * Flow exception carrying only message text, never a cause, plus the tracker of its flow.
 */
package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

public class NoSAMLSessionException extends SAMLWrapperException {

    public NoSAMLSessionException(String message, SAMLAuthenticationTracker tracker) {
        super(message, tracker);
    }
}
