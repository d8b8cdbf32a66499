/*
 * Record of one message in which only the decrypted assertion can change after construction, so it
 * can be set after the message has been recorded.
 */
package com.priritor.samlwrapper.api.tracker;

/**
 * A SAML message as XML, sent or received, with its decrypted assertion if it had one.
 */
public class SAMLMessageInformation {

    public enum Direction { SENT, RECEIVED }

    private final String xml;
    private final Direction direction;
    /**
     * Null unless given to the constructor or set later.
     */
    private String decryptedAssertion;

    /**
     * The two-argument form leaves the decrypted assertion null.
     */
    public SAMLMessageInformation(String xml, Direction direction) {
        this(xml, direction, null);
    }

    public SAMLMessageInformation(String xml, Direction direction, String decryptedAssertion) {
        this.xml = xml;
        this.direction = direction;
        this.decryptedAssertion = decryptedAssertion;
    }

    public String getXml() {
        return xml;
    }

    public Direction getDirection() {
        return direction;
    }

    public String getDecryptedAssertion() {
        return decryptedAssertion;
    }

    public void setDecryptedAssertion(String decryptedAssertion) {
        this.decryptedAssertion = decryptedAssertion;
    }
}
