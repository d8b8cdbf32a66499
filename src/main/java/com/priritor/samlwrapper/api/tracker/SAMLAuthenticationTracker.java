package com.priritor.samlwrapper.api.tracker;

import com.priritor.samlwrapper.api.LoginInformation;

import org.slf4j.Logger;

/**
 * Records what happens in one SAML flow, from the request to the processed response.
 */
public interface SAMLAuthenticationTracker {

    enum Level { DEBUG, INFO, WARNING, ERROR }

    /**
     * Progress of one flow. After initiateLogin it is SENT_REQUEST, and after the response is
     * handled it is PROCESSED_RESPONSE.
     */
    enum SamlStatus { CREATED_REQUEST, SENT_REQUEST, RECEIVED_RESPONSE, PROCESSED_RESPONSE }

    /**
     * Set after an additional authentication: REAUTHENTICATED when the name ID matches the
     * session's, FAILED when it differs.
     */
    enum Status { FAILED, REAUTHENTICATED }

    /**
     * Logs the message, formatted as SLF4J does, to the logger at the level and keeps it.
     */
    void add(Logger logger, Level level, String format, Object... args);

    void add(SAMLMessageInformation messageInformation);

    /**
     * Keeps a line that describes the HTTP request.
     */
    void add(String requestInfo);

    /**
     * This id travels in the relay state as '-' + id + '-', so it must never contain '-'.
     */
    String getTrackerId();

    String getOutgoingRelayState();

    void setOutgoingRelayState(String relayState);

    void setIncomingRelayState(String relayState);

    void setSamlRequestId(String samlRequestId);

    void setSamlLogoutRequestId(String samlLogoutRequestId);

    void setSamlStatus(SamlStatus samlStatus);

    void setLoginInformation(LoginInformation loginInformation);

    void setStatus(Status status);

    void setStatusMessage(String statusMessage);
}
