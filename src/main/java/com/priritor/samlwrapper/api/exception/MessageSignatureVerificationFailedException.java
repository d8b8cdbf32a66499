/*
 * Fixed-text rejection; LoginTest expects it for a response signed by an unknown key or not signed
 * at all.
 */
package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

public class MessageSignatureVerificationFailedException extends InvalidMessageException {

    public MessageSignatureVerificationFailedException(SAMLAuthenticationTracker tracker) {
        super("Verifying the message's signature failed", tracker);
    }
}
