/*
 * In-memory tracker that records every log line, request line and message added to it, and keeps
 * the last value given to each setter. Getters let tests read these values back; LoginTest checks
 * request IDs, SAML status, status and login information through them. Nothing outlives the object
 * itself.
 */
package com.priritor.samlwrapper.api.tracker;

import com.priritor.samlwrapper.api.LoginInformation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.helpers.MessageFormatter;

/**
 * A tracker for a message that has none: keeps in memory what is set on it.
 */
public class DummyAuthenticationTracker implements SAMLAuthenticationTracker {

    // The relay state carries the id between two '-', so it holds none.
    private final String trackerId = UUID.randomUUID().toString().replace("-", "");
    /**
     * Log lines and request lines share this one list in arrival order; only log lines get a level
     * prefix.
     */
    private final List<String> lines = new ArrayList<>();
    private final List<SAMLMessageInformation> messages = new ArrayList<>();
    private String outgoingRelayState;
    private String incomingRelayState;
    private String samlRequestId;
    private String samlLogoutRequestId;
    private SamlStatus samlStatus;
    private LoginInformation loginInformation;
    private Status status;
    private String statusMessage;

    /**
     * Routes to the matching SLF4J method: WARNING goes to warn, and ERROR, the remaining level,
     * goes to error through the default branch.
     */
    @Override
    public void add(Logger logger, Level level, String format, Object... args) {
        switch (level) {
            case DEBUG:
                logger.debug(format, args);
                break;
            case INFO:
                logger.info(format, args);
                break;
            case WARNING:
                logger.warn(format, args);
                break;
            default:
                logger.error(format, args);
                break;
        }
        // MessageFormatter applies the same {} substitution SLF4J uses, so the kept line matches
        // the logged text; for example, format "id {}" with argument 7 at INFO keeps "INFO id 7".
        lines.add(level + " " + MessageFormatter.arrayFormat(format, args).getMessage());
    }

    /**
     * Messages are kept in order; LoginTest reads the last one to check that a decrypted assertion
     * was filled in.
     */
    @Override
    public void add(SAMLMessageInformation messageInformation) {
        messages.add(messageInformation);
    }

    /**
     * Request lines go into the same list as log lines, without a level prefix.
     */
    @Override
    public void add(String requestInfo) {
        lines.add(requestInfo);
    }

    /**
     * Fixed at construction as the 32 hex digits of a random UUID with its dashes removed.
     */
    @Override
    public String getTrackerId() {
        return trackerId;
    }

    @Override
    public String getOutgoingRelayState() {
        return outgoingRelayState;
    }

    @Override
    public void setOutgoingRelayState(String relayState) {
        this.outgoingRelayState = relayState;
    }

    @Override
    public void setIncomingRelayState(String relayState) {
        this.incomingRelayState = relayState;
    }

    @Override
    public void setSamlRequestId(String samlRequestId) {
        this.samlRequestId = samlRequestId;
    }

    @Override
    public void setSamlLogoutRequestId(String samlLogoutRequestId) {
        this.samlLogoutRequestId = samlLogoutRequestId;
    }

    @Override
    public void setSamlStatus(SamlStatus samlStatus) {
        this.samlStatus = samlStatus;
    }

    @Override
    public void setLoginInformation(LoginInformation loginInformation) {
        this.loginInformation = loginInformation;
    }

    @Override
    public void setStatus(Status status) {
        this.status = status;
    }

    @Override
    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public List<SAMLMessageInformation> getMessages() {
        return messages;
    }

    public String getSamlRequestId() {
        return samlRequestId;
    }

    public String getSamlLogoutRequestId() {
        return samlLogoutRequestId;
    }

    public SamlStatus getSamlStatus() {
        return samlStatus;
    }

    public LoginInformation getLoginInformation() {
        return loginInformation;
    }

    public Status getStatus() {
        return status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
