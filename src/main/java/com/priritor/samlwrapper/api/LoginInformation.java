/*
 * Carries the IdP, name ID, session index, relay state and attributes of an accepted login. The
 * constructor is package-private, so code outside the package gets instances from
 * LoginInformationBuilder, which makes the attribute map and lists unmodifiable.
 */
package com.priritor.samlwrapper.api;

import java.util.List;
import java.util.Map;

/**
 * What the IdP's Response says about the user who logged in.
 */
public class LoginInformation {

    private final String idp;
    private final String nameId;
    private final String sessionIndex;
    private final String relayState;
    private final Map<String, List<String>> attributes;

    LoginInformation(String idp, String nameId, String sessionIndex, String relayState, Map<String, List<String>> attributes) {
        this.idp = idp;
        this.nameId = nameId;
        this.sessionIndex = sessionIndex;
        this.relayState = relayState;
        this.attributes = attributes;
    }

    public String getIdp() {
        return idp;
    }

    public String getNameId() {
        return nameId;
    }

    public String getSessionIndex() {
        return sessionIndex;
    }

    public String getRelayState() {
        return relayState;
    }

    /**
     * @return each attribute's values in the order of the Response
     */
    public Map<String, List<String>> getAttributes() {
        // Returned without copying; on an instance from LoginInformationBuilder, changing it
        // throws UnsupportedOperationException.
        return attributes;
    }

    @Override
    public String toString() {
        // All five values appear, attributes included.
        return "LoginInformation [idp=" + idp + ", nameId=" + nameId + ", sessionIndex=" + sessionIndex + ", relayState=" + relayState
                + ", attributes=" + attributes + "]";
    }
}
