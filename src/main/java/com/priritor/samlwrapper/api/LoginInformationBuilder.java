/*
 * Gathers a login's values step by step and freezes them on build, so each LoginInformation is
 * immutable and unaffected by later use of the builder.
 */
package com.priritor.samlwrapper.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds an immutable LoginInformation.
 */
public class LoginInformationBuilder {

    private String idp;
    private String nameId;
    private String sessionIndex;
    private String relayState;
    /**
     * LinkedHashMap keeps attribute names in the order each was first added.
     */
    private final Map<String, List<String>> attributes = new LinkedHashMap<>();

    public LoginInformationBuilder idp(String idp) {
        this.idp = idp;
        return this;
    }

    public LoginInformationBuilder nameId(String nameId) {
        this.nameId = nameId;
        return this;
    }

    public LoginInformationBuilder sessionIndex(String sessionIndex) {
        this.sessionIndex = sessionIndex;
        return this;
    }

    public LoginInformationBuilder relayState(String relayState) {
        this.relayState = relayState;
        return this;
    }

    /**
     * Adds one value to the attribute, after those added before.
     */
    public LoginInformationBuilder add(String name, String value) {
        // add("role", "a") then add("role", "b") yields role=[a, b]; the list is created on the
        // first value for a name.
        attributes.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
        return this;
    }

    public LoginInformation build() {
        Map<String, List<String>> copy = new LinkedHashMap<>();
        // Copies each list and the map before wrapping them, so later add calls do not reach
        // results already built.
        attributes.forEach((name, values) -> copy.put(name, Collections.unmodifiableList(new ArrayList<>(values))));
        return new LoginInformation(idp, nameId, sessionIndex, relayState, Collections.unmodifiableMap(copy));
    }
}
