/*
 * Implements a SAML 2 service provider on top of OpenSAML. It builds and sends AuthnRequest and
 * LogoutRequest messages to configured identity providers. It also decodes incoming SAML messages
 * from GET or POST requests and hands them to login and logout handlers. configure must run before
 * any message is sent or read, because it creates the signing credential, the MessageSender, the
 * ResponseReader and the per-IdP lookup map; the constructor only sets up defaults from an empty
 * configuration. Outgoing requests record their ID and relay state on a SAMLAuthenticationTracker,
 * and incoming responses are matched back to it through a tracker id in the relay state or through
 * InResponseTo. The HTTP session attributes identityProvider, samlSessionIndex and samlNameID
 * carry the login's identity from the login response to reauthentication and logout.
 */
package com.priritor.samlwrapper.opensaml3;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.priritor.samlwrapper.api.EmptySAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.IdPMetadata;
import com.priritor.samlwrapper.api.LoginHandler;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.LogoutHandler;
import com.priritor.samlwrapper.api.LogoutPageMessage;
import com.priritor.samlwrapper.api.ResponseIDStore;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration;
import com.priritor.samlwrapper.api.Utils;
import com.priritor.samlwrapper.api.exception.InvalidMessageException;
import com.priritor.samlwrapper.api.exception.LogoutHandlerException;
import com.priritor.samlwrapper.api.exception.MessageCreationException;
import com.priritor.samlwrapper.api.exception.MessageReadingException;
import com.priritor.samlwrapper.api.exception.MetadataException;
import com.priritor.samlwrapper.api.exception.NoSAMLSessionException;
import com.priritor.samlwrapper.api.exception.SAMLWrapperConfigurationException;
import com.priritor.samlwrapper.api.exception.SAMLWrapperException;
import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;
import com.priritor.samlwrapper.api.exception.UnexpectedMessageTypeException;
import com.priritor.samlwrapper.api.exception.UnexpectedStatusException;
import com.priritor.samlwrapper.api.tracker.DummyAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.RelayStateTrackerIdExtractor;
import com.priritor.samlwrapper.api.tracker.RelayStateTrackerIdExtractor.RelayStateTrackerIdExtractorResult;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Level;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.SamlStatus;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Status;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerRepository;
import com.priritor.samlwrapper.api.tracker.SAMLMessageInformation;
import com.priritor.samlwrapper.api.tracker.SAMLMessageInformation.Direction;
import com.priritor.samlwrapper.opensaml3.checker.DateChecker;
import com.priritor.samlwrapper.opensaml3.checker.IDChecker;
import com.priritor.samlwrapper.opensaml3.checker.SignatureChecker;
import com.priritor.samlwrapper.opensaml3.metadata.MetadataCreator;
import com.priritor.samlwrapper.opensaml3.metadata.MetadataReader;

import com.priritor.samlwrapper.api.CertUtil;
import com.priritor.samlwrapper.api.exception.CertUtilException;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;

import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;
import org.opensaml.messaging.context.MessageContext;
import org.opensaml.messaging.decoder.MessageDecodingException;
import org.opensaml.messaging.decoder.servlet.BaseHttpServletRequestXMLMessageDecoder;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.binding.SAMLBindingSupport;
import org.opensaml.saml.common.messaging.context.SAMLBindingContext;
import org.opensaml.saml.common.messaging.context.SAMLEndpointContext;
import org.opensaml.saml.common.messaging.context.SAMLPeerEntityContext;
import org.opensaml.saml.saml2.binding.decoding.impl.HTTPPostDecoder;
import org.opensaml.saml.saml2.binding.decoding.impl.HTTPRedirectDeflateDecoder;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.LogoutResponse;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.SessionIndex;
import org.opensaml.saml.saml2.core.StatusResponseType;
import org.opensaml.saml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml.saml2.metadata.SingleSignOnService;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.credential.CredentialSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * An SAML wrapper implementation using OpenSAML 3.
 */
@SuppressWarnings("WeakerAccess")
@Component
@ExportAsService({ SAMLWrapper.class, SAMLWrapperImpl.class })
public class SAMLWrapperImpl implements SAMLWrapper {

    private final static Logger logger = LoggerFactory.getLogger(SAMLWrapperImpl.class);

    // Relay state sent with reauthentication requests. handleStatusResponse compares the relay
    // state it extracted against this value to choose between reporting a reauthentication result
    // and performing a normal login.
    public final static String REAUTH_RELAYSTATE="REAUTHENTICATE";

    private final SignatureChecker signatureChecker;
    // Replaced in configure so that clock skew and validity-date enforcement come from the real
    // configuration rather than the empty default.
    private DateChecker dateChecker;
    // Stays null until configure succeeds, so every outgoing flow depends on configure having run
    // first.
    private MessageSender messageSender;
    private final MetadataReader metadataReader;
    private MetadataCreator metadataCreator;
    private IDChecker idChecker;
    private ResponseReader responseReader;
    private final MessageCreator messageCreator;
    // Starts as an EmptySAMLWrapperConfiguration. It supplies the SP entity id and consumer URLs
    // used for destinations, issuer checks and logout responses.
    private SAMLWrapperConfiguration config;
    // Keyed by IdP entity id and rebuilt from scratch by configure. getIdpSpecificData reads it
    // both for lookups by issuer and for the lowest-weight fallback.
    private Map<String, IdpSpecificData> idpByIssuer = new HashMap<>();
    private final CertUtil certUtil = new CertUtilImpl();
    // Kept as a field so configure can rebuild the IDChecker over the same store instead of losing
    // previously seen IDs.
    private ResponseIDStore responseIDStore;
    // Null until configure. The incoming-message handlers use it to find the tracker of an earlier
    // request or to create a new one.
    private SAMLAuthenticationTrackerRepository<? extends SAMLAuthenticationTracker> authenticationTrackerRepository = null;

    // Unchecked, so throwing it from the static initializer makes loading this class fail rather
    // than leaving OpenSAML half-initialized.
    public static class SAMLWrapperInitializationFailedException extends RuntimeException {
        public SAMLWrapperInitializationFailedException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    @Override
    public CertUtil getCertUtil() {
        return certUtil;
    }

    // Returns null until configure has built the reader from a credential.
    public ResponseReader getResponseReader() {
        return responseReader;
    }

    static {
        // Runs once, when the class is loaded, so OpenSAML is initialized before any instance
        // builds or decodes messages.
        logger.debug("Initializing OpenSAML");

        // We need to set the correct thread context class loader, which is the class loader of THIS bundle to make the OpenSAML initialization
        // work

        final ClassLoader original = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(SAMLWrapperImpl.class.getClassLoader());
            InitializationService.initialize();
        } catch (InitializationException e) {
            throw new SAMLWrapperInitializationFailedException("Initializing OpenSAML failed", e);
        } finally {
            // Restored in finally so the calling thread gets its own context class loader back
            // even when initialization throws.
            Thread.currentThread().setContextClassLoader(original);
        }
    }

    // Builds defaults from an empty configuration. messageSender and responseReader stay null, and
    // the metadata creator has no credential or certificate, until configure is called.
    public SAMLWrapperImpl() {
        this.config = new EmptySAMLWrapperConfiguration();

        signatureChecker = new SignatureChecker();

        metadataCreator = new MetadataCreator(config, null, null);

        // Default in-memory store. It can be replaced through setResponseIDStore.
        responseIDStore = new SimpleResponseIDStore();
        idChecker = new IDChecker(responseIDStore, config.isEnforceResponseIDUniqueness());

        dateChecker = new DateChecker(config.getClockSkew(), config.isEnforceResponseValidityDates());
        metadataReader = new MetadataReader();
        messageCreator = new MessageCreator();
    }

    @Override
    public void setResponseIDStore(ResponseIDStore responseIDStore) {
        // The IDChecker is rebuilt with the current configuration's uniqueness flag. configure
        // also reuses this field when it builds its checkers, so a store set before configure is
        // carried into the ResponseReader.
        this.responseIDStore = responseIDStore;
        idChecker = new IDChecker(responseIDStore, config.isEnforceResponseIDUniqueness());
    }

    @Override
    public ResponseIDStore getResponseIdStore() {
        // Answers with the store held by the current IDChecker. Every assignment of
        // responseIDStore in this class is followed by rebuilding the checker from it.
        return idChecker.getResponseIDStore();
    }

    // Loads the SP certificate and key, then rebuilds every component that needs the credential or
    // configuration values, then rebuilds the IdP map. The config and tracker repository fields
    // are assigned before the PEM check. A call that throws therefore leaves the new config in
    // place while the checkers, reader and IdP map keep their earlier values.
    public void configure(@Nonnull SAMLWrapperConfiguration config, @Nonnull SAMLAuthenticationTrackerRepository<? extends SAMLAuthenticationTracker> authenticationTrackerRepository) throws SAMLWrapperConfigurationException {
        this.config = config;
        String certPEM = config.getCertificatePEM();
        String keyPEM = config.getPrivateKeyPEM();
        this.authenticationTrackerRepository = authenticationTrackerRepository;

        // Both PEM strings are required. If either is null, a SAMLWrapperConfigurationException is
        // thrown before any component is rebuilt.
        if (certPEM != null && keyPEM != null) {
            try {
                X509Certificate certificate = certUtil.readCertificate(certPEM);
                PrivateKey privateKey = certUtil.readPrivateKey(keyPEM, null);
                // Pairs the certificate's public key with the private key. This one credential is
                // shared by the sender, the metadata creator and the response reader.
                Credential credential = CredentialSupport.getSimpleCredential(certificate.getPublicKey(), privateKey);
                messageSender = new MessageSender(credential, certificate);

                metadataCreator = new MetadataCreator(config, credential, certificate);
                // Recreated so the new configuration's clock skew, validity enforcement and
                // ID-uniqueness settings take effect. The ID checker keeps the current
                // responseIDStore.
                dateChecker = new DateChecker(config.getClockSkew(), config.isEnforceResponseValidityDates());
                idChecker = new IDChecker(responseIDStore, config.isEnforceResponseIDUniqueness());
                responseReader = new ResponseReader(credential, signatureChecker, dateChecker, idChecker);
            } catch (CertUtilException e) {
                throw new SAMLWrapperConfigurationException(e, null);
            }
        } else {
            throw new SAMLWrapperConfigurationException("Certificate and key must not be null", null);
        }

        // Replaced rather than cleared, so IdPs dropped from the configuration disappear. If two
        // IdP configurations share an entity id, the later one overwrites the earlier.
        idpByIssuer = new HashMap<>();
        for (SAMLWrapperIdpConfiguration idpCfg : config.getIdPConfigurations()) {
            IdpSpecificData idp = new IdpSpecificData(idpCfg, certUtil);
            idpByIssuer.put(idpCfg.getEntityId(), idp);
        }
    }

    // Sends a fresh AuthnRequest for a user who already has a session, using the IdP stored in
    // that session. The relay state is fixed to REAUTH_RELAYSTATE and no extra parameters are
    // passed through. Apart from that, the steps mirror initiateLogin, except that true is passed
    // to createAuthenticationRequest where initiateLogin passes false.
    public void requestAdditionalAuthentication(HttpServletRequest req, HttpServletResponse resp, String spUrl, SAMLAuthenticationTracker tracker) throws SAMLWrapperException,
            ServletException, IOException {

        HttpSession session = req.getSession(false);
        if (session == null) {
            throw new NoSAMLSessionException("There is no active session", tracker);
        }

        // If the attribute is missing, getIdpSpecificData receives null and falls back to the
        // lowest-weight IdP.
        String idpEntityId = (String) session.getAttribute("identityProvider");

        IdpSpecificData idpData = getIdpSpecificData(idpEntityId, tracker);

        final Binding binding = idpData.getSelectedLoginBinding();

        // Can be null when the IdP's response-binding setting matches none of the cases in
        // getProtocolBindingOfResponse.
        String bindingString = getProtocolBindingOfResponse(binding, idpData.getProtocolBindingOfResponse());
        String idpDestination;
        String spDestination;
        // Only POST and REDIRECT are handled; any other binding ends with a
        // MessageCreationException. spDestination is the SP's own consumer URL for the same
        // binding.
        switch (binding) {
            case POST:
                idpDestination = idpData.getPostBindingURL();
                spDestination = config.getPostBindingURL();
                break;
            case REDIRECT:
                idpDestination = idpData.getRedirectBindingURL();
                spDestination = config.getRedirectBindingURL();
                break;
            default:
                throw new MessageCreationException("Binding " + binding.toString() + " is not supported", tracker);
        }

        MessageContext<SAMLObject> context = new MessageContext<>();

        SAMLBindingContext bindingContext = new SAMLBindingContext();
        // This relay state carries no '-trackerId-' prefix, so the returning response is matched
        // to its tracker through InResponseTo and the request id stored on the tracker below.
        bindingContext.setRelayState(REAUTH_RELAYSTATE);

        context.addSubcontext(bindingContext);

        String issuer = req.getParameter("issuer");

        // An issuer parameter is accepted only when it equals the SP entity id or one of its
        // consumer URLs, and it then serves as both issuer and consumer destination. Example:
        // issuer equal to the configured POST URL makes both values that URL. Any other value, or
        // none, falls back to the configured entity id, and the destination is left unchanged.
        if (isOwnSpValue(issuer)) {
            spDestination = issuer;
            logger.debug("Using issuer and consumer service url value {} from parameter", issuer);
        } else {
            // ignore if not set or not one of the SP's own values
            issuer = config.getEntityId();
        }

        // Applied after the issuer step, so when the IdP allows it, spUrl wins over a consumer URL
        // taken from the issuer parameter.
        if (spUrl != null && idpData.isUseUrlFromRequest()) {
            tracker.add(logger, Level.INFO, "Using SP-URL {} from initial request", spUrl);
            spDestination = spUrl;
        }

        AuthnRequest authnRequest = messageCreator.createAuthenticationRequest(idpDestination, spDestination, issuer, bindingString, idpData.getNameIdFormatInRequest(),
                idpData.getAuthnContextComparisonType(), idpData.getAuthnContextClassRefs(), idpData.getAuthnContextDeclRefs(), true,
                tracker);

        // Stored so that handleStatusResponse can find this tracker by the response's InResponseTo
        // value.
        tracker.setSamlRequestId(authnRequest.getID());

        context.setMessage(authnRequest);

        // Passing true creates the subcontext when it is absent. The endpoint set below tells the
        // encoder where the message goes.
        SAMLPeerEntityContext peerEntityContext = context.getSubcontext(SAMLPeerEntityContext.class, true);
        if (peerEntityContext == null) {
            throw new SAMLWrapperException("peerEntityContext is null", tracker);
        }

        SAMLEndpointContext endpointContext = peerEntityContext.getSubcontext(SAMLEndpointContext.class, true);
        if (endpointContext == null) {
            throw new SAMLWrapperException("endpointContext is null", tracker);
        }
        SingleSignOnService endpoint = SAMLHelper.buildSAMLObject(SingleSignOnService.class);
        if (endpoint == null) {
            throw new SAMLWrapperException("endpoint is null", tracker);
        }
        endpoint.setBinding(bindingString);
        endpoint.setLocation(idpDestination);
        endpointContext.setEndpoint(endpoint);

        // The status is set before sending, so the tracker already shows the request as created if
        // sending fails.
        tracker.setSamlStatus(SamlStatus.CREATED_REQUEST);
        messageSender.sendSAMLMessage(authnRequest, context, resp, binding, Collections.emptyMap(), idpData.getRelayStateParameterName(), idpData.isSignRequests(), tracker);
    }

    // Starts a login at the given IdP, or at the lowest-weight IdP when idpEntityId is null or
    // empty. relayState must not be null, because its byte length is read. The tracker id is
    // prefixed to the relay state so the returning response can find its tracker.
    public void initiateLogin(HttpServletRequest req, HttpServletResponse resp, String idpEntityId, String relayState, Map<String, String> parametersToPassthrough, String spUrl, SAMLAuthenticationTracker tracker) throws SAMLWrapperException {

        IdpSpecificData idpData = getIdpSpecificData(idpEntityId, tracker);

        final Binding binding = idpData.getSelectedLoginBinding();

        // The unmodified relay state is stored first. A relay state replaced by the TRACKER marker
        // below can then be restored from the tracker when the response arrives.
        tracker.setOutgoingRelayState(relayState);
        // Length is measured in bytes of the platform default charset. Example: tracker id abc
        // with relay state /page (5 bytes) gives -abc-/page. A 71-byte relay state gives
        // -abc-TRACKER instead.
        if(relayState.getBytes().length > 70) {
            logger.debug("RelayState {} with length {} is too long, will not add it but use the Tracker to find it when coming back from IdP", relayState, relayState.getBytes().length);
            relayState = '-' + tracker.getTrackerId() + '-' + "TRACKER";
        } else {
            logger.debug("RelayState {} with length {} is short enough to be sent", relayState, relayState.getBytes().length);
            relayState = '-' + tracker.getTrackerId() + '-' + relayState;
        }
        logger.debug("Added tracker id to relay state: {}", relayState);

        // Binding selection, destinations, the issuer override and the spUrl override follow the
        // same rules as in requestAdditionalAuthentication.
        String bindingString = getProtocolBindingOfResponse(binding, idpData.getProtocolBindingOfResponse());
        String idpDestination;
        String spDestination;
        switch (binding) {
            case POST:
                idpDestination = idpData.getPostBindingURL();
                spDestination = config.getPostBindingURL();
                break;
            case REDIRECT:
                idpDestination = idpData.getRedirectBindingURL();
                spDestination = config.getRedirectBindingURL();
                break;
            default:
                throw new MessageCreationException("Binding " + binding.toString() + " is not supported", tracker);
        }

        MessageContext<SAMLObject> context = new MessageContext<>();

        SAMLBindingContext bindingContext = new SAMLBindingContext();
        // Carries the tracker-prefixed relay state built above. The sender passes it to the IdP
        // under the IdP's configured parameter name.
        bindingContext.setRelayState(relayState);

        context.addSubcontext(bindingContext);

        String issuer = req.getParameter("issuer");

        if (isOwnSpValue(issuer)) {
            spDestination = issuer;
            logger.debug("Using issuer and consumer service url value {} from parameter", issuer);
        } else {
            // ignore if not set or not one of the SP's own values
            issuer = config.getEntityId();
        }

        if (spUrl != null && idpData.isUseUrlFromRequest()) {
            tracker.add(logger, Level.INFO, "Using SP-URL {} from initial request", spUrl);
            spDestination = spUrl;
        }

        // Unlike the reauthentication path, false is passed here. The request ID is then stored on
        // the tracker for matching by InResponseTo.
        AuthnRequest authnRequest = messageCreator.createAuthenticationRequest(idpDestination, spDestination, issuer, bindingString, idpData.getNameIdFormatInRequest(),
                idpData.getAuthnContextComparisonType(), idpData.getAuthnContextClassRefs(), idpData.getAuthnContextDeclRefs(), false,
                tracker);

        tracker.setSamlRequestId(authnRequest.getID());

        context.setMessage(authnRequest);

        SAMLPeerEntityContext peerEntityContext = context.getSubcontext(SAMLPeerEntityContext.class, true);
        if (peerEntityContext == null) {
            throw new SAMLWrapperException("peerEntityContext is null", tracker);
        }

        SAMLEndpointContext endpointContext = peerEntityContext.getSubcontext(SAMLEndpointContext.class, true);
        if (endpointContext == null) {
            throw new SAMLWrapperException("endpointContext is null", tracker);
        }
        SingleSignOnService endpoint = SAMLHelper.buildSAMLObject(SingleSignOnService.class);
        if (endpoint == null) {
            throw new SAMLWrapperException("endpoint is null", tracker);
        }
        endpoint.setBinding(bindingString);
        endpoint.setLocation(idpDestination);
        endpointContext.setEndpoint(endpoint);

        tracker.setSamlStatus(SamlStatus.CREATED_REQUEST);
        // Unlike the reauthentication path, the caller's passthrough parameters are forwarded to
        // the sender here.
        messageSender.sendSAMLMessage(authnRequest, context, resp, binding, parametersToPassthrough, idpData.getRelayStateParameterName(), idpData.isSignRequests(), tracker);
    }

    // Maps the IdP's response-binding setting to a binding URI. Example: SAME_AS_REQUEST with a
    // REDIRECT login gives the HTTP-Redirect URI, and POST gives the HTTP-POST URI whatever the
    // request binding is. Any combination not listed, such as SAME_AS_REQUEST with a binding other
    // than POST or REDIRECT, returns null.
    @Nullable
    private String getProtocolBindingOfResponse(@Nonnull Binding selectedBinding, @Nonnull ProtocolBindingOfResponse protocolBindingOfResponse) {
        final String result;

        if (protocolBindingOfResponse == ProtocolBindingOfResponse.POST || (protocolBindingOfResponse == ProtocolBindingOfResponse.SAME_AS_REQUEST && selectedBinding == Binding.POST)) {
            result = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
        } else if (protocolBindingOfResponse == ProtocolBindingOfResponse.REDIRECT || (protocolBindingOfResponse == ProtocolBindingOfResponse.SAME_AS_REQUEST && selectedBinding == Binding.REDIRECT)) {
            result = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
        } else {
            result = null;
        }

        return result;
    }

    // Takes the IdP id, session index and NameID out of the session before delegating. The session
    // therefore no longer marks a SAML login even when the delegate later throws. It throws
    // NoSAMLSessionException when there is no session at all.
    @Override
    public void initiateSingleLogout(HttpServletRequest req, HttpServletResponse resp, LogoutHandler logoutHandler, SAMLAuthenticationTracker tracker) throws SAMLWrapperException, LogoutHandlerException, IOException, ServletException {

        HttpSession session = req.getSession(false);
        if (session == null) {
            throw new NoSAMLSessionException("There is no active session", tracker);
        }

        String idpId = (String) session.getAttribute("identityProvider");
        session.removeAttribute("identityProvider");
        String sessionIndex = (String) session.getAttribute("samlSessionIndex");
        session.removeAttribute("samlSessionIndex");
        String nameId = (String) session.getAttribute("samlNameID"); // could be null
        session.removeAttribute("samlNameID");

        initiateSingleLogout(req, resp, logoutHandler, tracker, sessionIndex, nameId, idpId);
    }

    // Calls the local logout handler first, before any check, so the application session ends even
    // when single logout is skipped or a later step throws. It stops with the logged-out page when
    // there is no IdP id or single logout is disabled for the IdP. Otherwise it sends a
    // LogoutRequest naming the NameID and optional session index.
    @Override
    public void initiateSingleLogout(HttpServletRequest req, HttpServletResponse resp, LogoutHandler logoutHandler, SAMLAuthenticationTracker tracker, String sessionIndex, String nameId, String idpId) throws SAMLWrapperException, LogoutHandlerException, IOException, ServletException {
        logger.debug("Calling Logout Handler");
        logoutHandler.logout(req, resp, tracker);

        if (idpId == null) {
            tracker.add(logger, Level.INFO, "There is no IdP-Attribute in the session, assuming this is no SAML-session, just calling logoutHandler");
            logoutHandler.showLoggedOutPage(req, resp, tracker, Collections.emptyList());
            return;
        }

        IdpSpecificData idpData = getIdpSpecificData(idpId, tracker);

        if (!idpData.isEnableSingleLogout()) {
            tracker.add(logger, Level.DEBUG, "Single sign out is not enabled for IdP {}, just redirecting to logged out page", idpId);
            logoutHandler.showLoggedOutPage(req, resp, tracker, Collections.emptyList());
            return;
        }

        final Binding binding = idpData.getSelectedLogoutBinding();
        String idpDestination;
        String bindingString;

        // The NameID check comes after the local logout, so a missing NameID still leaves the user
        // logged out locally before the exception.
        if (nameId == null) {
            throw new NoSAMLSessionException("There is no nameid-attribute in the session", tracker);
        }

        // Unlike login, the binding URI here depends only on the selected logout binding and not
        // on a response-binding setting.
        switch (binding) {
            case POST:
                idpDestination = idpData.getPostBindingLogoutURL();
                bindingString = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
                break;
            case REDIRECT:
                idpDestination = idpData.getRedirectBindingLogoutURL();
                bindingString = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
                break;
            default:
                throw new MessageCreationException("Binding " + binding.toString() + " is not supported", tracker);
        }

        // No binding context is added, so this LogoutRequest is sent without a relay state.
        MessageContext<SAMLObject> context = new MessageContext<>();

        // A null session index gives an empty list, so the request then carries no SessionIndex
        // element.
        List<String> sessionIndexes = sessionIndex == null ? Collections.emptyList() : Collections.singletonList(sessionIndex);

        LogoutRequest logoutRequest = messageCreator.createLogoutRequest(config.getEntityId(), idpDestination, nameId, idpData.getNameIdFormatInRequest(), sessionIndexes, tracker);

        context.setMessage(logoutRequest);

        SAMLPeerEntityContext peerEntityContext = context.getSubcontext(SAMLPeerEntityContext.class, true);
        if (peerEntityContext == null) {
            throw new SAMLWrapperException("peerEntityContext is null", tracker);
        }

        SAMLEndpointContext endpointContext = peerEntityContext.getSubcontext(SAMLEndpointContext.class, true);
        if (endpointContext == null) {
            throw new SAMLWrapperException("endpointContext is null", tracker);
        }

        SingleLogoutService endpoint = SAMLHelper.buildSAMLObject(SingleLogoutService.class);
        endpoint.setBinding(bindingString);
        endpoint.setLocation(idpDestination);
        endpointContext.setEndpoint(endpoint);

        // true is passed for signing, so the logout request is signed whatever the IdP's
        // signRequests setting. No passthrough parameters are sent.
        messageSender.sendSAMLMessage(logoutRequest, context, resp, binding, null, idpData.getRelayStateParameterName(), true, tracker);
    }

    // Returns false when the request has neither a SAMLRequest nor a SAMLResponse parameter, so
    // the caller can go on with normal processing. The HTTP method selects the decoder: GET uses
    // the redirect-deflate decoder and POST uses the POST decoder. Any other method is rejected.
    // Decoder failures are wrapped without a tracker because none is known yet.
    @Override
    public boolean handleSAMLMessage(HttpServletRequest req, HttpServletResponse resp, LoginHandler loginHandler, LogoutHandler logoutHandler) throws SAMLWrapperException, ServletException, IOException, LogoutHandlerException {

        if (!hasSAMLMessage(req)) {
            return false;
        }

        BaseHttpServletRequestXMLMessageDecoder decoder;
        final Binding binding;
        if (req.getMethod().equals("GET")) {
            logger.debug("Request method is GET, assuming REDIRECT-binding");
            decoder = new HTTPRedirectDeflateDecoder();
            binding = Binding.REDIRECT;
        } else if (req.getMethod().equals("POST")) {
            logger.debug("Request method is POST");
            decoder = new HTTPPostDecoder();
            binding = Binding.POST;
        } else {
            throw new SAMLWrapperException("Unexpected method: " + req.getMethod(), null);
        }

        try {
            decoder.setHttpServletRequest(req);
            // OpenSAML components must be initialized before decode can be called.
            decoder.initialize();
        } catch (ComponentInitializationException e) {
            throw new MessageReadingException("Intitializing Decoder failed", e, null);
        }
        try {
            decoder.decode();
        } catch (MessageDecodingException e) {
            throw new MessageReadingException("Decoding SAMLResponse failed", e, null);
        }

        // A successfully decoded message is always reported as handled with true. Handling
        // failures surface as exceptions.
        return handleSamlMessageFromMessageContext(decoder.getMessageContext(), binding, req, resp, loginHandler, logoutHandler);
    }

    // StatusResponseType covers both login Responses and LogoutResponses. Any other message, such
    // as an AuthnRequest sent to the SP, ends in UnexpectedMessageTypeException.
    private boolean handleSamlMessageFromMessageContext(MessageContext<SAMLObject> messageContext, Binding binding, HttpServletRequest req, HttpServletResponse resp, LoginHandler loginHandler, LogoutHandler logoutHandler)
            throws SAMLWrapperException, ServletException, IOException, LogoutHandlerException {

        SAMLObject samlObject = messageContext.getMessage();

        logger.debug("=== Message to handle ===");
        SAMLHelper.debug(samlObject, logger);

        if (samlObject instanceof StatusResponseType) {
            handleStatusResponse((StatusResponseType) samlObject, messageContext, req, resp, loginHandler, logoutHandler);
        } else if (samlObject instanceof LogoutRequest) {
            handleLogoutRequest((LogoutRequest) samlObject, binding, messageContext, req, resp, logoutHandler);
        } else {
            throw new UnexpectedMessageTypeException(samlObject.getClass().getName(), null);
        }

        return true;
    }

    // Answers an IdP-initiated logout. It resolves a tracker, rejects stray signature parameters,
    // finds the IdP by the request's Issuer, checks the ID and signature, and then compares the
    // request's session indexes with the one in the HTTP session. Each outcome ends in exactly one
    // sendLogoutResponse call, except where an exception is thrown.
    private void handleLogoutRequest(LogoutRequest logoutRequest, Binding binding, MessageContext<SAMLObject> messageContext, HttpServletRequest request, HttpServletResponse response, LogoutHandler logoutHandler)
            throws SAMLWrapperException, IOException, LogoutHandlerException {

        SAMLBindingContext bindingContext = messageContext.getSubcontext(SAMLBindingContext.class);
        if (bindingContext == null) {
            throw new SAMLWrapperException("bindingContext is null", new DummyAuthenticationTracker());
        }

        String relayState = bindingContext.getRelayState();
        logger.debug("RelayState from LogoutRequest is {}", relayState);


        HttpSession session = request.getSession(false);

        final SAMLAuthenticationTracker tracker;
        // The tracker id is read from the session attribute tracker. Without a session or without
        // that attribute, a new tracker is created and a warning is recorded on it.
        if (session != null) {
            String trackerId = (String) session.getAttribute("tracker");
            if (trackerId != null) {
                tracker = authenticationTrackerRepository.get(trackerId, true);
            } else {
                tracker = authenticationTrackerRepository.create();
                tracker.add(logger, Level.WARNING, "Created a new tracker in handleLogoutRequest because there was no tracker id in the session");
            }
        } else {
            tracker = authenticationTrackerRepository.create();
            tracker.add(logger, Level.WARNING, "Created a new tracker in handleLogoutRequest because there was no session");
        }

        tracker.add(logger, Level.DEBUG, "Received a logout request");

        // SigAlg and Signature are the query-string signature parameters of the redirect binding.
        // In a non-GET request their presence aborts handling with an exception.
        if (!request.getMethod().equals("GET")) {
            for (String key : request.getParameterMap().keySet()) {
                if ("SigAlg".equalsIgnoreCase(key) || "Signature".equalsIgnoreCase(key)) {
                    logger.error("Unexpected parameters in non-GET request for Single Logout");
                    throw new SAMLWrapperException("Unexpected parameters in non-GET request for Single Logout", tracker);
                }
            }
        }

        tracker.add(Utils.getRequestInfo(request));

        SAMLMessageInformation msgInfo = new SAMLMessageInformation(SAMLHelper.xmlObjectToString(logoutRequest), Direction.RECEIVED);
        tracker.add(msgInfo);

        Issuer issuerObj = logoutRequest.getIssuer();
        String issuer = issuerObj.getValue();

        IdpSpecificData idpdata = getIdpSpecificData(issuer, tracker);

        // With single logout disabled for the IdP, a Responder status is returned without checking
        // the ID or signature.
        if (!idpdata.isEnableSingleLogout()) {
            tracker.add(logger, Level.ERROR, "Single Logout is not enabled for this IdP");
            sendLogoutResponse("urn:oasis:names:tc:SAML:2.0:status:Responder", "SingleLogout is not enabled for IdP " + issuer, binding, idpdata, logoutRequest.getID(), response, tracker, relayState);
            return;
        }

        // Runs before the signature check and receives the issuer and the message kind along with
        // the ID.
        idChecker.checkID(issuer, "logoutRequest", logoutRequest.getID(), tracker);

        // An unsigned request passes with a warning only when the IdP accepts unsigned logout
        // requests. A signed request, or an unsigned one the IdP does not accept, must pass
        // checkSignature. Otherwise a Responder status is returned and nobody is logged out.
        if (!signatureChecker.isSigned(messageContext, request, tracker) && idpdata.isAcceptUnsignedLogoutRequest()) {
            tracker.add(logger, Level.WARNING, "Accepting unsigned logout request");
        } else if (!signatureChecker.checkSignature(messageContext, request, idpdata, tracker)) {
            sendLogoutResponse("urn:oasis:names:tc:SAML:2.0:status:Responder", "Checking signature for logoutRequest from " + issuer + " failed.", binding, idpdata, logoutRequest.getID(), response, tracker, relayState);
            return;
        }

        Set<String> sessionIndexes = new HashSet<String>();

        // A NullPointerException while reading the indexes is swallowed, leaving the set with
        // whatever was gathered before it. An empty set leads to the without-session-index branch
        // below.
        try {
            List<SessionIndex> sessionIndexList = logoutRequest.getSessionIndexes();
            for (SessionIndex sessionIndex : sessionIndexList) {
                sessionIndexes.add(sessionIndex.getSessionIndex());
            }
        } catch (NullPointerException e) {
            // ignore
        }

        // Without a session there is nothing to end, so Success is still reported to the IdP.
        if (session == null) {
            logger.warn("The request contains no session, nothing to logout");
            sendLogoutResponse("urn:oasis:names:tc:SAML:2.0:status:Success", "The request contains no session, nothing to logout", binding, idpdata, logoutRequest.getID(), response, tracker, relayState);
            return;
        }

        String sessionIndex = (String) session.getAttribute("samlSessionIndex");

        if (sessionIndex == null) {
            logger.warn("There is no SAML Session Index in the the HTTP session, nothing to logout");
            sendLogoutResponse("urn:oasis:names:tc:SAML:2.0:status:Responder", "There is no SAML Session Index in the the HTTP session, nothing to logout", binding, idpdata, logoutRequest.getID(), response, tracker, relayState);
            return;
        }

        // A match with the session's index logs out locally and reports Success with no status
        // message.
        if (sessionIndexes.contains(sessionIndex)) {
            logoutHandler.logout(request, response, tracker);
            sendLogoutResponse("urn:oasis:names:tc:SAML:2.0:status:Success", null, binding, idpdata, logoutRequest.getID(), response, tracker, relayState);
            return;
        }

        // Only a request carrying no session index at all reaches this branch. A request whose
        // indexes exist but do not match falls through to the Responder status below, even if the
        // IdP accepts index-less requests.
        if (sessionIndexes.isEmpty() && idpdata.isAcceptLogoutRequestWithoutSessionIndex()) {
            tracker.add(logger, Level.WARNING, "Accepting logout response without session index");
            logoutHandler.logout(request, response, tracker);
            sendLogoutResponse("urn:oasis:names:tc:SAML:2.0:status:Success", null, binding, idpdata, logoutRequest.getID(), response, tracker, relayState);
            return;
        }

        tracker.add(logger, Level.ERROR, "None of the session indexes in the logoutRequest apply, not logging out");
        sendLogoutResponse("urn:oasis:names:tc:SAML:2.0:status:Responder", "None of the session indexes in the logoutRequest apply", binding, idpdata, logoutRequest.getID(), response, tracker, relayState);
    }

    // Replies to a LogoutRequest, over the binding the request arrived on. When the IdP is
    // configured not to receive LogoutResponses, a plain HTTP answer is sent instead. Success
    // gives a 200 with a short text, and any other status gives a 400 whose message joins status
    // and message. Example: Responder with message X gives "Handling LogoutRequest failed: <status
    // URI>: X", and a null message appears as the text null.
    private void sendLogoutResponse(String statusCodeString, String statusMessageString, Binding binding, IdpSpecificData idpdata, String requestId, HttpServletResponse httpResponse, SAMLAuthenticationTracker tracker, @Nullable String relayState) throws SAMLWrapperException {

        if (!idpdata.isSendLogoutResponseForLogoutRequest()) {
            tracker.add(logger, Level.INFO, "Returning 200 OK reponse instead of a SAML LogoutResponse");
            try {
                if (Objects.equals(statusCodeString,"urn:oasis:names:tc:SAML:2.0:status:Success")) {
                    httpResponse.setStatus(HttpServletResponse.SC_OK);
                    PrintWriter responseWriter = httpResponse.getWriter();
                    responseWriter.write("This is instead of a SAML LogoutResponse.");
                    responseWriter.flush();
                } else {
                    httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, "Handling LogoutRequest failed: " + statusCodeString + ": " + statusMessageString);
                }
            } catch (IOException e) {
                throw new SAMLWrapperException(e, tracker);
            }
            return;
        }

        if (statusMessageString != null) {
            tracker.add(logger, Level.INFO, "Sending logout response with status {} and message {}", statusCodeString, statusMessageString);
        } else {
            tracker.add(logger, Level.INFO, "Sending logout response with status {}", statusCodeString);
        }

        String sendMessageTo;
        String bindingURI;

        switch (binding) {
            case POST:
                // A dedicated logout-response URL is preferred. When it is null or blank, the
                // IdP's general logout URL for the same binding is used.
                sendMessageTo = secondIfFirstIsNullOrEmpty(idpdata.getPOSTBindingLogoutResponseURL(), idpdata.getPostBindingLogoutURL());
                bindingURI = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
                break;
            case REDIRECT:
                sendMessageTo = secondIfFirstIsNullOrEmpty(idpdata.getRedirectBindingLogoutResponseURL(), idpdata.getRedirectBindingLogoutURL());
                bindingURI = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
                break;
            default:
                throw new SAMLWrapperException("Unexpected binding " + binding, tracker);
        }

        MessageContext<SAMLObject> responseContext = new MessageContext<>();
        // The relay state from the IdP's request is echoed back only when one was received.
        if (relayState != null) {
            tracker.add(logger, Level.DEBUG, "Adding RelayState={} to ResponseContext", relayState);
            SAMLBindingSupport.setRelayState(responseContext, relayState);
        } else {
            tracker.add(logger, Level.DEBUG, "No RelayState was added to the ResponseContext");
        }

        // The request id becomes the response's InResponseTo, and the SP entity id becomes its
        // issuer.
        LogoutResponse logoutResponse = messageCreator.createLogoutResponse(statusCodeString, statusMessageString, config.getEntityId(), sendMessageTo, requestId, tracker);

        responseContext.setMessage(logoutResponse);
        SAMLPeerEntityContext peerEntityContext = responseContext.getSubcontext(SAMLPeerEntityContext.class, true);
        if (peerEntityContext == null) {
            throw new SAMLWrapperException("peerEntityContext is null", tracker);
        }
        SAMLEndpointContext endpointContext = peerEntityContext.getSubcontext(SAMLEndpointContext.class, true);
        if (endpointContext == null) {
            throw new SAMLWrapperException("endpointContext is null", tracker);
        }
        SingleLogoutService endpoint = SAMLHelper.buildSAMLObject(SingleLogoutService.class);

        endpoint.setBinding(bindingURI);
        endpoint.setLocation(sendMessageTo);
        endpointContext.setEndpoint(endpoint);

        // true is passed for signing, so the LogoutResponse is signed whatever the IdP's
        // signRequests setting.
        messageSender.sendSAMLMessage(logoutResponse, responseContext, httpResponse, binding, null, idpdata.getRelayStateParameterName(), true, tracker);
    }

    // Handles login Responses and LogoutResponses. It finds the tracker, restores an overlong
    // relay state, records the message and request details, and resolves the IdP from the issuer.
    // It then checks the signature and status. A Response is passed on to the login handler, and a
    // LogoutResponse to the logged-out page.
    private void handleStatusResponse(StatusResponseType statusResponse, MessageContext<SAMLObject> messageContext, HttpServletRequest req, HttpServletResponse resp, LoginHandler loginHandler, LogoutHandler logoutHandler) throws SAMLWrapperException, ServletException, IOException {

        SAMLBindingContext bindingContext = messageContext.getSubcontext(SAMLBindingContext.class);
        if (bindingContext == null) {
            throw new SAMLWrapperException("bindingContext is null", new DummyAuthenticationTracker());
        }

        String originalRelayState = bindingContext.getRelayState();
        String relayState;


        SAMLAuthenticationTracker tracker = null;

        // Reads the tracker id and the remaining relay state from the received value.
        // initiateLogin writes that value as '-' + trackerId + '-' + relayState.
        RelayStateTrackerIdExtractorResult trackerAndRelayState = RelayStateTrackerIdExtractor.extractTracker(originalRelayState);

        relayState = trackerAndRelayState.relayState;
        String trackerID = trackerAndRelayState.trackerId;

        if(trackerID == null || trackerID.isEmpty()) {
            logger.debug("There was no tracker id in the RelayState {}", originalRelayState);
        } else {
            logger.debug("Looking for a tracker with id {}", trackerAndRelayState.trackerId);
            tracker = authenticationTrackerRepository.get(trackerAndRelayState.trackerId, false);
        }

        // The tracker is then searched by InResponseTo, first as a login request id and then as a
        // logout request id. This covers the reauthentication relay state, which carries no
        // tracker id.
        if(tracker == null) {
            // Did not find a tracker id in the relayState - but maybe an id was sent in the request?
            String requestId = statusResponse.getInResponseTo();

            if(requestId != null) {
                logger.debug("Looking for a tracker with SAML request id {}", requestId);
                tracker = authenticationTrackerRepository.getBySamlRequestId(requestId);
                if(tracker != null) {
                    logger.debug("Found tracker with id {} by request id {}", tracker.getTrackerId(), requestId);
                } else {
                    // Another try, with a logout request id
                    tracker = authenticationTrackerRepository.getBySamlLogoutRequestId(requestId);
                    if(tracker != null) {
                        logger.debug("Found tracker with id {} by logout request id {}", tracker.getTrackerId(), requestId);
                    }
                }
            } else {
                logger.debug("No inResponseTo in SAML-Response");
            }

        }

        // TRACKER marks a relay state that initiateLogin found too long to send. Example: a
        // 71-byte relay state came back as the marker and is replaced here by the stored outgoing
        // value. It becomes null when no tracker was found.
        if(Objects.equals("TRACKER", relayState)) {
            if(tracker != null) {
                relayState = tracker.getOutgoingRelayState();
                logger.debug("Loaded RelayState from tracker: {}", relayState);
            } else {
                logger.warn("No Tracker is available but RelayState should be read from tracker. Setting RelayState to null");
                relayState = null;
            }
        }

        // From here on a tracker always exists, so later steps and exceptions can record to it.
        if (tracker == null){
            logger.warn("No Tracker found yet, creating a new one");
            tracker = authenticationTrackerRepository.create();
            tracker.add(logger, Level.WARNING, "Created new Tracker after receiving SAMLResponse");
        }

        tracker.setSamlStatus(SamlStatus.RECEIVED_RESPONSE);

        tracker.setIncomingRelayState(relayState);

        SAMLMessageInformation msgInfo = new SAMLMessageInformation(SAMLHelper.xmlObjectToString(statusResponse), Direction.RECEIVED);
        tracker.add(msgInfo);

        tracker.add(Utils.getRequestInfo(req));

        if (!req.getMethod().equals("GET")) {
            for (String key : req.getParameterMap().keySet()) {
                if ("SigAlg".equalsIgnoreCase(key) || "Signature".equalsIgnoreCase(key)) {
                    logger.error("Unexpected parameters in non-GET request");
                    throw new SAMLWrapperException("Unexpected parameters in non-GET request", tracker);
                }
            }
        }

        // Set only by configure, so a message arriving before configuration ends here with a
        // configuration exception.
        if(responseReader == null) {
            throw new SAMLWrapperConfigurationException("responseReader is null, seems like SAMLWrapper is not initialized correctly", tracker);
        }
        String issuer = responseReader.readIssuer(statusResponse, tracker);

        IdpSpecificData idpdata = getIdpSpecificData(issuer, tracker);

        boolean isSigned = signatureChecker.isSigned(messageContext, req, tracker);

        // checkSignature is called only for signed messages. An unsigned message therefore yields
        // false without being checked.
        boolean validResponseSignature = isSigned && signatureChecker.checkSignature(messageContext, req, idpdata, tracker);

        logger.debug("isSigned is {}, and validResponseSignature is {}", isSigned, validResponseSignature);

        // A missing Status or StatusCode element becomes an InvalidMessageException instead of a
        // NullPointerException.
        final String statusCode;
        try {
            statusCode = statusResponse.getStatus().getStatusCode().getValue();
        } catch (NullPointerException e) {
            throw new InvalidMessageException("Could not read status code", e, tracker);
        }

        // For a login Response, any status other than Success aborts with
        // UnexpectedStatusException before the ID check. readResponseContent is told whether the
        // signature verified.
        if (statusResponse instanceof Response) {
            if (!statusCode.equals("urn:oasis:names:tc:SAML:2.0:status:Success")) {
                throw new UnexpectedStatusException("urn:oasis:names:tc:SAML:2.0:status:Success", statusCode, tracker);
            }
            idChecker.checkID(issuer, "response", statusResponse.getID(), tracker);
            LoginInformation userInformation = responseReader.readResponseContent((Response) statusResponse, idpdata, relayState, issuer, validResponseSignature, tracker, msgInfo);
            tracker.setLoginInformation(userInformation);
            tracker.setSamlStatus(SamlStatus.PROCESSED_RESPONSE);
            // For reauthentication the session is left untouched. Only the NameID already stored
            // in the session is compared with the new one, and the outcome is recorded on the
            // tracker as REAUTHENTICATED or FAILED before the result is shown.
            if(Objects.equals(relayState, REAUTH_RELAYSTATE)) {
                tracker.add(logger, Level.INFO, "This is the reponse for an additional authentication request");
                HttpSession session = req.getSession(false);
                if(session == null) {
                    tracker.add(logger, Level.ERROR, "No session present");
                    tracker.setStatusMessage("No session present");
                    tracker.setStatus(Status.FAILED);
                } else {
                    String loggedInNameId = (String) session.getAttribute("samlNameID");
                    String currentNameId = userInformation.getNameId();
                    if(loggedInNameId == null) {
                        tracker.add(logger, Level.ERROR, "Attribute {} is not present in session", "samlNameID");
                        tracker.setStatusMessage("Attribute samlNameID is not present in session");
                        tracker.setStatus(Status.FAILED);
                    } else if(Objects.equals(loggedInNameId, currentNameId)) {
                        tracker.setStatusMessage("Reauthentication was successful");
                        tracker.setStatus(Status.REAUTHENTICATED);
                    } else {
                        tracker.add(logger, Level.WARNING, "NameID {} from SAMLResponse does not match the NameID {} in the session", currentNameId, loggedInNameId);
                        tracker.setStatusMessage("NameID " + currentNameId + " from SAMLResponse does not match the NameID " + loggedInNameId + " in the session");
                        tracker.setStatus(Status.FAILED);
                    }
                }
                loginHandler.showAdditionalAuthenticationResult(tracker, req, resp);
            } else {
                // getSession() creates a session if none exists. The three attributes stored here
                // are the ones initiateSingleLogout reads and removes later.
                HttpSession session = req.getSession();
                session.setAttribute("samlSessionIndex", userInformation.getSessionIndex());
                session.setAttribute("samlNameID", userInformation.getNameId());
                session.setAttribute("identityProvider", idpdata.getEntityId());

                try {
                    // The handler's authentication failure is rewrapped so callers only need to
                    // catch SAMLWrapperException.
                    loginHandler.login(req, resp, userInformation, tracker, userInformation.getSessionIndex(), userInformation.getNameId(), idpdata.getEntityId());
                } catch (SamlAuthenticationException e) {
                    throw new SAMLWrapperException(e, tracker);
                }
            }
            return;
        } else if (statusResponse instanceof LogoutResponse) {
            List<LogoutPageMessage> messages = new ArrayList<LogoutPageMessage>();

            if (!isSigned && idpdata.isAcceptUnsignedLogoutResponse()) {
                tracker.add(logger, Level.INFO, "Accepting unsigned logout response");
            } else if (!validResponseSignature) {
                String messageString = "Validating the logout response's signature failed.";
                tracker.add(logger, Level.WARNING, messageString);
                messages.add(new LogoutPageMessage(LogoutPageMessage.MessageType.warning, messageString));
            }
            try {
                // checkID signals a bad ID with InvalidMessageException, which here only adds a
                // warning.
                idChecker.checkID(issuer, "logoutResponse", statusResponse.getID(), tracker);
            } catch (InvalidMessageException e) {
                String messageString = "The LogoutResponse has an invalid id.";
                tracker.add(logger, Level.WARNING, messageString);
                messages.add(new LogoutPageMessage(LogoutPageMessage.MessageType.warning, messageString));
            }

            LogoutResponse logoutResponse = (LogoutResponse) statusResponse;
            // The same Status and StatusCode chain was already read into statusCode above without
            // an exception, so it cannot be missing here.
            if (logoutResponse.getStatus().getStatusCode().getValue().equals("urn:oasis:names:tc:SAML:2.0:status:Success")) {
                if (messages.isEmpty()) {
                    String messageString = "Single logout was successful";
                    tracker.add(logger, Level.INFO, messageString);
                    messages.add(new LogoutPageMessage(LogoutPageMessage.MessageType.success, messageString));
                }
            } else {
                String messageString = "The LogoutResponse has an unexpected status " + logoutResponse.getStatus().getStatusCode().getValue();
                tracker.add(logger, Level.WARNING, messageString);
                messages.add(new LogoutPageMessage(LogoutPageMessage.MessageType.warning, messageString));
            }

            logoutHandler.showLoggedOutPage(req, resp, tracker, messages);

        } else {
            // Reached by StatusResponseType subtypes other than Response and LogoutResponse.
            throw new UnexpectedMessageTypeException(statusResponse.getClass().getName(), tracker);
        }
    }

    /**
     * @return true when the value is the SP's entity id or one of its consumer service URLs
     */
    private boolean isOwnSpValue(@Nullable String value) {
        // Example: the configured redirect URL matches, while any other URL or null does not. Null
        // configuration values in the list cannot match because value is non-null.
        return value != null && Arrays.asList(config.getEntityId(), config.getPostBindingURL(), config.getRedirectBindingURL()).contains(value);
    }

    private boolean hasSAMLMessage(HttpServletRequest req) {
        // getParameter covers both the query string of a redirect-binding GET and the form body of
        // a POST.
        return req.getParameter("SAMLRequest") != null || req.getParameter("SAMLResponse") != null;
    }

    @Nonnull
    private IdpSpecificData getIdpSpecificData(String issuerIdP, SAMLAuthenticationTracker tracker) throws SAMLWrapperConfigurationException {
        if (issuerIdP != null && !issuerIdP.isEmpty()) {
            IdpSpecificData idpData = idpByIssuer.get(issuerIdP);
            if (idpData == null) {
                throw new SAMLWrapperConfigurationException("No IdP configuration found for " + issuerIdP, tracker);
            } else {
                return idpData;
            }

        } else {
            // No IdP specified - return the one with the lowest weight
            IdpSpecificData ret = null;

            for (IdpSpecificData data : this.idpByIssuer.values()) {
                if (ret == null || data.getWeight() < ret.getWeight()) {
                    ret = data;
                }
            }

            if (ret == null) {
                throw new SAMLWrapperConfigurationException("There are no IdPs configured yet, configuration is incomplete", tracker);
            }

            return ret;
        }
    }

    // Delegates to the creator built in configure. Before configure it uses the empty
    // configuration and has no credential or certificate.
    public String createMetadata(String consumerURL, String spEntityId, boolean includeSigingCertificate, boolean includeEncryptionCertificate, boolean includeLogoutUrl, boolean includePostBindingUrls) throws MetadataException {
        return this.metadataCreator.createMetadata(consumerURL, spEntityId, includeSigingCertificate, includeEncryptionCertificate, includeLogoutUrl, includePostBindingUrls);
    }

    @Override
    public IdPMetadata readIdPMetadata(String source, boolean ignoreCertIssues) throws MetadataException {
        // Reads metadata describing one IdP. The flag is passed through to the reader, which alone
        // decides how certificate problems are treated.
        return metadataReader.readSingleEntityMetadata(source, ignoreCertIssues);
    }

    @Override
    public Collection<IdPMetadata> readMultipleIdPMetadata(String source, boolean ignoreCertIssues) throws MetadataException {
        // Same as readIdPMetadata, but the source may describe several IdPs, all of which are
        // returned.
        return metadataReader.readMetadata(source, ignoreCertIssues);
    }

    @Nullable
    private static String secondIfFirstIsNullOrEmpty(@Nullable String str1, @Nullable String str2) {
        // Whitespace-only counts as empty. Example: "  " returns str2, while " a " returns " a "
        // untrimmed.
        if(str1 == null || str1.trim().isEmpty()) {
            return str2;
        } else {
            return str1;
        }
    }
}
