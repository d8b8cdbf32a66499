/*
 * Duplicate-ID rejection whose message embeds the repeated ID; LoginTest expects it when the same
 * message is handled twice.
 */
package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

public class MessageIdAlreadyPresentException extends InvalidMessageException {

    public MessageIdAlreadyPresentException(String id, SAMLAuthenticationTracker tracker) {
        super("A message with the ID " + id + " was already received", tracker);
    }
}
