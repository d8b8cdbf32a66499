/*
 * Validity-window failure whose instances come only from the two factories, each of which words
 * the message by the bound that was crossed.
 */
package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

/**
 * The message is used outside its validity dates.
 */
public class MessageExpiredException extends InvalidMessageException {

    /**
     * Private, so every instance names its bound: tooEarly for not-before, tooLate for
     * not-on-or-after, each passed in as text.
     */
    private MessageExpiredException(String message, SAMLAuthenticationTracker tracker) {
        super(message, tracker);
    }

    public static MessageExpiredException tooEarly(String notBefore, SAMLAuthenticationTracker tracker) {
        return new MessageExpiredException("The message is not valid before " + notBefore, tracker);
    }

    public static MessageExpiredException tooLate(String notOnOrAfter, SAMLAuthenticationTracker tracker) {
        return new MessageExpiredException("The message is not valid on or after " + notOnOrAfter, tracker);
    }
}
