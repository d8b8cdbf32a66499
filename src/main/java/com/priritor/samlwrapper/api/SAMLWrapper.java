package com.priritor.samlwrapper.api;

import com.priritor.samlwrapper.api.exception.LogoutHandlerException;
import com.priritor.samlwrapper.api.exception.MetadataException;
import com.priritor.samlwrapper.api.exception.SAMLWrapperException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Makes a web application a SAML 2.0 service provider.
 */
public interface SAMLWrapper {

    /**
     * Used for the binding of login and of logout requests alike.
     */
    enum Binding { POST, REDIRECT }

    enum NameIdFormat { NONE, UNSPECIFIED, EMAIL_ADDRESS, X509_SUBJECT, WINDOWS_DOMAIN_QUALIFIED_NAME, KERBEROS, ENTITY, PERSISTENT, TRANSIENT }

    enum ProtocolBindingOfResponse { POST, REDIRECT, SAME_AS_REQUEST }

    CertUtil getCertUtil();

    void setResponseIDStore(ResponseIDStore responseIDStore);

    ResponseIDStore getResponseIdStore();

    /**
     * Logs out the session's user and, when the session came from an IdP with single logout, sends a LogoutRequest
     * to it.
     */
    void initiateSingleLogout(HttpServletRequest req, HttpServletResponse resp, LogoutHandler logoutHandler, SAMLAuthenticationTracker tracker)
            throws SAMLWrapperException, LogoutHandlerException, IOException, ServletException;

    /**
     * idpId is a String, while SAMLWrapperIdpConfiguration.getId returns an int.
     */
    void initiateSingleLogout(HttpServletRequest req, HttpServletResponse resp, LogoutHandler logoutHandler, SAMLAuthenticationTracker tracker,
            String sessionIndex, String nameId, String idpId) throws SAMLWrapperException, LogoutHandlerException, IOException, ServletException;

    /**
     * Handles a SAML Response, LogoutResponse or LogoutRequest in the request.
     *
     * @return false when the request holds no SAML message
     */
    boolean handleSAMLMessage(HttpServletRequest req, HttpServletResponse resp, LoginHandler loginHandler, LogoutHandler logoutHandler)
            throws SAMLWrapperException, ServletException, IOException, LogoutHandlerException;

    /**
     * @param source an XML string, an http(s) URL or a classpath:// resource
     */
    IdPMetadata readIdPMetadata(String source, boolean ignoreCertIssues) throws MetadataException;

    Collection<IdPMetadata> readMultipleIdPMetadata(String source, boolean ignoreCertIssues) throws MetadataException;
}
