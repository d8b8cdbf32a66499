/*
 * Declares the caller's two logout callbacks: logout ends the user's session in the application,
 * and showLoggedOutPage writes the page listing the outcome messages.
 */
package com.priritor.samlwrapper.api;

import com.priritor.samlwrapper.api.exception.LogoutHandlerException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The caller's part of a logout.
 */
public interface LogoutHandler {

    /**
     * ExampleHost invalidates the HTTP session here.
     */
    void logout(HttpServletRequest req, HttpServletResponse resp, SAMLAuthenticationTracker tracker) throws LogoutHandlerException, IOException;

    void showLoggedOutPage(HttpServletRequest req, HttpServletResponse resp, SAMLAuthenticationTracker tracker, List<LogoutPageMessage> messages)
            throws ServletException, IOException;
}
