/*
 * Pairs a text with a success or warning type for the logged-out page; both are stored as given.
 */
package com.priritor.samlwrapper.api;

/**
 * A message for the logged out page.
 */
public class LogoutPageMessage {

    public enum MessageType { success, warning }

    private final MessageType type;
    private final String message;

    public LogoutPageMessage(MessageType type, String message) {
        this.type = type;
        this.message = message;
    }

    public MessageType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
