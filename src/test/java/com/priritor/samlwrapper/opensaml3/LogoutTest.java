/*
 * Tests single logout on a SAMLWrapperImpl in both directions. In the SP-started direction,
 * initiateSingleLogout sends a signed LogoutRequest to the IdP by redirect or by POST form. In the
 * IdP-started direction, a LogoutRequest reaching handleSAMLMessage is answered or refused. Every
 * test starts from the shared mock session that loggedIn fills with IdP entity, session index and
 * name id, and reads results from the Handlers counters and from the trackers. The wrapper must be
 * configured before a message is sent or handled: initiateSingleLogout does this itself, and other
 * tests call configure again after changing idp fields so the change takes effect.
 */
package com.priritor.samlwrapper.opensaml3;

import static com.priritor.samlwrapper.opensaml3.TestSupport.*;
import static org.junit.Assert.*;

import com.priritor.samlwrapper.api.CertificateAndKey;
import com.priritor.samlwrapper.api.LogoutPageMessage;
import com.priritor.samlwrapper.api.LogoutPageMessage.MessageType;
import com.priritor.samlwrapper.api.SAMLWrapper.Binding;
import com.priritor.samlwrapper.api.exception.NoSAMLSessionException;
import com.priritor.samlwrapper.api.tracker.DummyAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.SamlStatus;

import org.junit.Before;
import org.junit.Test;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.LogoutResponse;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class LogoutTest {

    /**
     * Status code the SP puts into a refused logout answer, and that the test IdP sends to report
     * a failed logout.
     */
    private static final String RESPONDER = "urn:oasis:names:tc:SAML:2.0:status:Responder";

    /**
     * JUnit builds a new instance for each test, so these fields start fresh every time; idp is
     * the only IdP added to config.
     */
    private final SAMLWrapperImpl wrapper = new SAMLWrapperImpl();
    private final SpConfig config = new SpConfig();
    private final IdpConfig idp = new IdpConfig();
    private final Trackers trackers = new Trackers();
    private final Handlers handlers = new Handlers();
    private final MockHttpSession session = new MockHttpSession();

    /**
     * Stores the attributes the wrapper treats as a SAML session. A test calls this again to
     * restore them after a logout has removed them.
     */
    @Before
    public void loggedIn() {
        config.idps.add(idp);
        session.setAttribute("identityProvider", IDP_ENTITY);
        session.setAttribute("samlSessionIndex", "session-1");
        session.setAttribute("samlNameID", "alice@example.org");
    }

    /**
     * Reconfigures on every call so idp fields changed just before are used; the session is
     * shared, so attributes the wrapper removes are gone for the asserts that follow.
     */
    private MockHttpServletResponse initiateSingleLogout(DummyAuthenticationTracker tracker) throws Exception {
        wrapper.configure(config, trackers);
        MockHttpServletRequest req = new MockHttpServletRequest("GET", "/logout");
        req.setSession(session);
        MockHttpServletResponse resp = new MockHttpServletResponse();
        wrapper.initiateSingleLogout(req, resp, handlers, tracker);
        return resp;
    }

    /**
     * The true result means the wrapper took the request as a SAML message; Handlers serves as
     * both login and logout handler.
     */
    private MockHttpServletResponse handle(MockHttpServletRequest req) throws Exception {
        req.setSession(session);
        MockHttpServletResponse resp = new MockHttpServletResponse();
        assertTrue(wrapper.handleSAMLMessage(req, resp, handlers, handlers));
        return resp;
    }

    @Test
    public void redirectLogoutSendsSignedLogoutRequest() throws Exception {
        DummyAuthenticationTracker tracker = trackers.create();

        MockHttpServletResponse resp = initiateSingleLogout(tracker);

        // Local logout ran once and all three SAML session attributes are cleared even though the
        // IdP has not answered yet.
        assertEquals(1, handlers.logouts);
        assertNull(session.getAttribute("identityProvider"));
        assertNull(session.getAttribute("samlSessionIndex"));
        assertNull(session.getAttribute("samlNameID"));
        String url = resp.getRedirectedUrl();
        assertTrue(url, url.startsWith("https://idp.example/slo/redirect?SAMLRequest="));
        // The query signature must verify with the SP certificate, which is SP_KEY as set in
        // SpConfig.
        assertTrue(querySignatureValid(url, SP_KEY.getCertificate()));
        LogoutRequest request = inflate(query(url).get("SAMLRequest"));
        assertEquals("alice@example.org", request.getNameID().getValue());
        assertEquals("session-1", request.getSessionIndexes().get(0).getSessionIndex());
        assertEquals(SP_ENTITY, request.getIssuer().getValue());
        // The tracker keeps the request ID so a later LogoutResponse can be matched to it through
        // getBySamlLogoutRequestId.
        assertEquals(request.getID(), tracker.getSamlLogoutRequestId());
    }

    @Test
    public void postLogoutSendsFormWithSignedLogoutRequest() throws Exception {
        idp.logoutBinding = Binding.POST;

        MockHttpServletResponse resp = initiateSingleLogout(trackers.create());

        String html = resp.getContentAsString();
        // The form's action URL is written with hexadecimal character references, so the expected
        // text matches that escaped form.
        assertTrue(html, html.contains("action=\"https&#x3a;&#x2f;&#x2f;idp.example&#x2f;slo&#x2f;post\""));
        LogoutRequest request = unmarshal(formFields(html).get("SAMLRequest"));
        assertEquals("alice@example.org", request.getNameID().getValue());
        assertTrue(envelopedSignatureValid(request, SP_KEY.getCertificate()));
    }

    /**
     * Three cases where no SAML message goes out: no IdP in session, single logout disabled, and
     * missing name id.
     */
    @Test
    public void logoutWithoutSamlSessionSendsNothing() throws Exception {
        // Without an IdP in the session, the local logout still runs and the logged-out page gets
        // an empty message list, with no redirect and no body.
        session.removeAttribute("identityProvider");
        MockHttpServletResponse resp = initiateSingleLogout(trackers.create());
        assertEquals(1, handlers.logouts);
        assertTrue(handlers.loggedOutMessages.isEmpty());
        assertNull(resp.getRedirectedUrl());
        assertEquals("", resp.getContentAsString());

        // Restores the session attributes; resetting loggedOutMessages to null makes the next
        // isEmpty check prove a fresh call of showLoggedOutPage.
        loggedIn();
        idp.enableSingleLogout = false;
        handlers.loggedOutMessages = null;
        resp = initiateSingleLogout(trackers.create());
        assertEquals(2, handlers.logouts);
        assertTrue(handlers.loggedOutMessages.isEmpty());
        assertNull(resp.getRedirectedUrl());

        loggedIn();
        idp.enableSingleLogout = true;
        // With an IdP but no name id, the call throws NoSAMLSessionException, yet the count below
        // shows the local logout ran before the throw.
        session.removeAttribute("samlNameID");
        try {
            initiateSingleLogout(trackers.create());
            fail();
        } catch (NoSAMLSessionException expected) {
            assertEquals(3, handlers.logouts);
        }
    }

    /** The IdP's LogoutResponse through the binding, signed with the key unless that is null; returns the one message shown. */
    private LogoutPageMessage answer(LogoutResponse response, boolean redirect, CertificateAndKey key) throws Exception {
        // Cleared so the size check below sees only the messages for this one answer.
        handlers.loggedOutMessages = null;
        // The redirect binding signs the query itself; for POST the response needs an enveloped
        // signature, so it is signed before posting unless no key is given.
        handle(redirect ? redirect(response, null, key) : post(key == null ? response : sign(response, key), null));
        assertEquals(1, handlers.loggedOutMessages.size());
        return handlers.loggedOutMessages.get(0);
    }

    @Test
    public void logoutResponseIsShownOnLoggedOutPage() throws Exception {
        DummyAuthenticationTracker tracker = trackers.create();
        initiateSingleLogout(tracker);
        // Every answer below uses this ID as InResponseTo, so each one is matched back to this
        // tracker.
        String requestId = tracker.getSamlLogoutRequestId();

        LogoutPageMessage message = answer(statusResponse(LogoutResponse.class, requestId, SUCCESS), true, IDP_KEY);
        assertEquals(MessageType.success, message.getType());
        assertEquals("Single logout was successful", message.getMessage());
        assertEquals(SamlStatus.RECEIVED_RESPONSE, tracker.getSamlStatus());

        // Success needs Success status plus a signature by IDP_KEY in either binding; another key,
        // the Responder status or a missing signature all give a warning.
        assertEquals(MessageType.success, answer(statusResponse(LogoutResponse.class, requestId, SUCCESS), false, IDP_KEY).getType());
        assertEquals(MessageType.warning, answer(statusResponse(LogoutResponse.class, requestId, SUCCESS), false, OTHER_KEY).getType());
        assertEquals(MessageType.warning, answer(statusResponse(LogoutResponse.class, requestId, SUCCESS), true, OTHER_KEY).getType());
        assertEquals(MessageType.warning, answer(statusResponse(LogoutResponse.class, requestId, RESPONDER), true, IDP_KEY).getType());
        assertEquals(MessageType.warning, answer(statusResponse(LogoutResponse.class, requestId, SUCCESS), true, null).getType());
        // Unsigned responses are accepted only after this flag is set and the wrapper is
        // configured again.
        idp.acceptUnsignedLogoutResponse = true;
        wrapper.configure(config, trackers);
        assertEquals(MessageType.success, answer(statusResponse(LogoutResponse.class, requestId, SUCCESS), true, null).getType());
    }

    @Test
    public void idpLogoutRequestLogsOutAndAnswers() throws Exception {
        wrapper.configure(config, trackers);
        // "session-1" equals the session index stored by loggedIn, so this request applies to the
        // current session.
        LogoutRequest request = logoutRequest("session-1");

        MockHttpServletResponse resp = handle(redirect(request, "state-1", IDP_KEY));

        assertEquals(1, handlers.logouts);
        String url = resp.getRedirectedUrl();
        // The answer goes to the IdP's redirect logout response URL, carries the relay state back,
        // and is signed with the SP key.
        assertTrue(url, url.startsWith("https://idp.example/slo/redirect/response?SAMLResponse="));
        assertTrue(querySignatureValid(url, SP_KEY.getCertificate()));
        assertEquals("state-1", query(url).get("RelayState"));
        LogoutResponse response = inflate(query(url).get("SAMLResponse"));
        assertEquals(SUCCESS, response.getStatus().getStatusCode().getValue());
        assertEquals(request.getID(), response.getInResponseTo());
        assertEquals(SP_ENTITY, response.getIssuer().getValue());
    }

    @Test
    public void idpLogoutRequestThatDoesNotApplyIsRefused() throws Exception {
        // With the response URL empty, assertRefused expects answers at the plain redirect logout
        // URL instead.
        idp.redirectBindingLogoutResponseURL = "";
        wrapper.configure(config, trackers);
        // Refused in three ways: wrong session index, signature by a key not in
        // idp.certificatePEMs, and single logout disabled; no local logout happens.
        assertRefused(handle(redirect(logoutRequest("session-2"), null, IDP_KEY)));
        assertRefused(handle(redirect(logoutRequest("session-1"), null, OTHER_KEY)));
        idp.enableSingleLogout = false;
        wrapper.configure(config, trackers);
        assertRefused(handle(redirect(logoutRequest("session-1"), null, IDP_KEY)));
        assertEquals(0, handlers.logouts);
    }

    /**
     * A refused request is answered by redirect with a LogoutResponse whose status is RESPONDER.
     */
    private void assertRefused(MockHttpServletResponse resp) throws Exception {
        String url = resp.getRedirectedUrl();
        assertTrue(url, url.startsWith("https://idp.example/slo/redirect?SAMLResponse="));
        LogoutResponse response = inflate(query(url).get("SAMLResponse"));
        assertEquals(RESPONDER, response.getStatus().getStatusCode().getValue());
    }

    @Test
    public void withoutLogoutResponseTheAnswerIsPlainHttp() throws Exception {
        // With no LogoutResponse to send, the SP answers with plain HTTP: status 200 and a fixed
        // text when the logout applied, 400 with no redirect when the session index does not
        // match.
        idp.sendLogoutResponseAfterLogoutRequest = false;
        wrapper.configure(config, trackers);

        MockHttpServletResponse resp = handle(redirect(logoutRequest("session-1"), null, IDP_KEY));
        assertEquals(200, resp.getStatus());
        assertEquals("This is instead of a SAML LogoutResponse.", resp.getContentAsString());
        assertEquals(1, handlers.logouts);

        resp = handle(redirect(logoutRequest("session-2"), null, IDP_KEY));
        assertEquals(400, resp.getStatus());
        assertNull(resp.getRedirectedUrl());
        // Still one, because the non-matching request did not log anyone out.
        assertEquals(1, handlers.logouts);
    }
}
