package com.priritor.samlwrapper.api.tracker;

/**
 * Creates and finds the trackers; handed in by the caller.
 */
public interface SAMLAuthenticationTrackerRepository<T extends SAMLAuthenticationTracker> {

    T create();

    /**
     * @return the tracker with that id; a new one when it is missing and createIfMissing is set, else null
     */
    T get(String trackerId, boolean createIfMissing);

    /**
     * Finds the tracker by the value that was stored through setSamlRequestId.
     */
    T getBySamlRequestId(String samlRequestId);

    /**
     * Finds the tracker by the value that was stored through setSamlLogoutRequestId.
     */
    T getBySamlLogoutRequestId(String samlLogoutRequestId);
}
