/*
 * Puts both the expected and the received status text into its message; LoginTest expects it for a
 * Responder status.
 */
package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

public class UnexpectedStatusException extends SAMLWrapperException {

    public UnexpectedStatusException(String expected, String actual, SAMLAuthenticationTracker tracker) {
        super("Expected status " + expected + " but was " + actual, tracker);
    }
}
