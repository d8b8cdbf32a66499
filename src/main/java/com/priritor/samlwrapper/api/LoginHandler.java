package com.priritor.samlwrapper.api;

import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The caller's part of a login: logs the user in once the IdP's Response was accepted.
 */
public interface LoginHandler {

    /**
     * sessionIndex, nameId and idpEntityId are what the seven-argument initiateSingleLogout takes
     * back, so a caller ending the session later needs to keep them.
     */
    void login(HttpServletRequest req, HttpServletResponse resp, LoginInformation loginInformation, SAMLAuthenticationTracker tracker,
            String sessionIndex, String nameId, String idpEntityId) throws SamlAuthenticationException, ServletException, IOException;

    /**
     * Shows the result of requestAdditionalAuthentication, which the tracker's status holds.
     */
    void showAdditionalAuthenticationResult(SAMLAuthenticationTracker tracker, HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException;
}
