/*
 * Drives whole login flows through SAMLWrapperImpl with mock servlet objects and TestSupport
 * fixtures. initiateLogin output is decoded and checked for the redirect and POST bindings. IdP
 * responses are built, signed or encrypted and fed to handleSAMLMessage, and then the handlers,
 * session attributes and DummyAuthenticationTracker are inspected. JUnit creates fresh fields for
 * each test, so IdP changes stay local to one test. Rejected responses are checked by exact
 * exception class and by a tracker being attached.
 */
package com.priritor.samlwrapper.opensaml3;

import static com.priritor.samlwrapper.opensaml3.TestSupport.*;
import static org.junit.Assert.*;

import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.SAMLWrapper.Binding;
import com.priritor.samlwrapper.api.SAMLWrapper.NameIdFormat;
import com.priritor.samlwrapper.api.exception.MessageExpiredException;
import com.priritor.samlwrapper.api.exception.MessageIdAlreadyPresentException;
import com.priritor.samlwrapper.api.exception.MessageSignatureVerificationFailedException;
import com.priritor.samlwrapper.api.exception.SAMLWrapperConfigurationException;
import com.priritor.samlwrapper.api.exception.SAMLWrapperException;
import com.priritor.samlwrapper.api.exception.UnexpectedStatusException;
import com.priritor.samlwrapper.api.tracker.DummyAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.SamlStatus;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Status;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.AuthnContextComparisonTypeEnumeration;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Response;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class LoginTest {

    private final SAMLWrapperImpl wrapper = new SAMLWrapperImpl();
    private final SpConfig config = new SpConfig();
    private final IdpConfig idp = new IdpConfig();
    private final Trackers trackers = new Trackers();
    private final Handlers handlers = new Handlers();
    /**
     * One session shared by every handle call, so attributes stored by a login stay visible to
     * later reauthentication in the same test.
     */
    private final MockHttpSession session = new MockHttpSession();

    @Before
    public void configure() throws Exception {
        // Registers the IdP before any test body; tests then change its fields before calling
        // configure.
        config.idps.add(idp);
    }

    /**
     * Configures anew on each call, so IdP settings changed earlier in the test are used; the null
     * sixth argument means no URL taken from the request.
     */
    private MockHttpServletResponse initiateLogin(String relayState, Map<String, String> passthrough, DummyAuthenticationTracker tracker) throws Exception {
        wrapper.configure(config, trackers);
        MockHttpServletResponse resp = new MockHttpServletResponse();
        wrapper.initiateLogin(new MockHttpServletRequest("GET", "/login"), resp, IDP_ENTITY, relayState, passthrough, null, tracker);
        return resp;
    }

    /**
     * Attaches the shared session and returns what handleSAMLMessage returns, passing the one
     * handlers object as both handler arguments.
     */
    private boolean handle(MockHttpServletRequest req) throws Exception {
        req.setSession(session);
        return wrapper.handleSAMLMessage(req, new MockHttpServletResponse(), handlers, handlers);
    }

    /**
     * Validity ends five minutes ahead, so the assertion is current when handled.
     */
    private Assertion validAssertion(String nameId) {
        return assertion(nameId, new DateTime().plusMinutes(5));
    }

    @Test
    public void redirectLoginSendsSignedAuthnRequest() throws Exception {
        // Renamed relay state parameter, so the query must carry it as RS.
        idp.relayStateParameterName = "RS";
        idp.authnContextClassRefs.add("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");
        DummyAuthenticationTracker tracker = trackers.create();

        // The relay state /page must arrive as -trackerId-/page, and lang=de is passed through
        // outside the signature.
        MockHttpServletResponse resp = initiateLogin("/page", Collections.singletonMap("lang", "de"), tracker);

        assertEquals(302, resp.getStatus());
        String url = resp.getRedirectedUrl();
        assertTrue(url, url.startsWith("https://idp.example/sso/redirect?SAMLRequest="));
        Map<String, String> query = query(url);
        assertEquals("-" + tracker.getTrackerId() + "-/page", query.get("RS"));
        assertEquals("de", query.get("lang"));
        // Verified against the SP certificate and, as a negative check, rejected for the IdP
        // certificate.
        assertTrue(querySignatureValid(url, SP_KEY.getCertificate()));
        assertFalse(querySignatureValid(url, IDP_KEY.getCertificate()));

        AuthnRequest request = inflate(query.get("SAMLRequest"));
        assertEquals("https://idp.example/sso/redirect", request.getDestination());
        assertEquals(SP_REDIRECT_URL, request.getAssertionConsumerServiceURL());
        assertEquals(SP_ENTITY, request.getIssuer().getValue());
        // The response is requested by POST even though the request itself went by redirect.
        assertEquals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST", request.getProtocolBinding());
        assertEquals("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress", request.getNameIDPolicy().getFormat());
        assertEquals(AuthnContextComparisonTypeEnumeration.EXACT, request.getRequestedAuthnContext().getComparison());
        assertEquals("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport",
                request.getRequestedAuthnContext().getAuthnContextClassRefs().get(0).getAuthnContextClassRef());
        // No ForceAuthn attribute on a plain login, unlike the reauthentication request below.
        assertNull(request.isForceAuthnXSBoolean());
        // The tracker records the request ID, which later tests pass to response() to answer this
        // request.
        assertEquals(request.getID(), tracker.getSamlRequestId());
        assertEquals(SamlStatus.SENT_REQUEST, tracker.getSamlStatus());
    }

    @Test
    public void requestSettingsChangeTheAuthnRequest() throws Exception {
        // Takes the ACS URL from initiateLogin's sixth argument instead of the configured one.
        idp.useUrlFromRequest = true;
        idp.nameIdFormat = NameIdFormat.NONE;
        idp.signRequests = false;
        wrapper.configure(config, trackers);
        MockHttpServletRequest req = new MockHttpServletRequest("GET", "/login");
        // Supplied to show that a request parameter cannot change the Issuer.
        req.addParameter("issuer", "https://other-sp.example");
        MockHttpServletResponse resp = new MockHttpServletResponse();
        DummyAuthenticationTracker tracker = trackers.create();
        // 71 characters, which with the 34-character '-' + id + '-' prefix make 105; the query
        // then shows TRACKER in place of the text.
        String longRelayState = String.join("", Collections.nCopies(71, "x"));

        wrapper.initiateLogin(req, resp, null, longRelayState, null, "https://sp.example/from-request", tracker);

        Map<String, String> query = query(resp.getRedirectedUrl());
        assertEquals("-" + tracker.getTrackerId() + "-TRACKER", query.get("RelayState"));
        // signRequests is false, so there is no Signature parameter at all.
        assertFalse(query.containsKey("Signature"));
        AuthnRequest request = inflate(query.get("SAMLRequest"));
        assertEquals("the issuer parameter names no value of the SP's own", SP_ENTITY, request.getIssuer().getValue());
        assertEquals("https://sp.example/from-request", request.getAssertionConsumerServiceURL());
        // NameIdFormat.NONE drops NameIDPolicy, and no class refs were added in this test, so
        // there is no RequestedAuthnContext either.
        assertNull(request.getNameIDPolicy());
        assertNull(request.getRequestedAuthnContext());
    }

    @Test
    public void postLoginWritesFormWithSignedRequest() throws Exception {
        idp.loginBinding = Binding.POST;
        idp.relayStateParameterName = "RS";
        DummyAuthenticationTracker tracker = trackers.create();

        // Relay state and pass-through value hold characters that need HTML escaping.
        MockHttpServletResponse resp = initiateLogin("/page?a=1&b=\"2\"", Collections.singletonMap("lang", "<de>"), tracker);

        String html = resp.getContentAsString();
        // The action URL arrives encoded for an HTML attribute, with colons and slashes as hex
        // entities.
        assertTrue(html, html.contains("action=\"https&#x3a;&#x2f;&#x2f;idp.example&#x2f;sso&#x2f;post\""));
        // The page submits itself by script, so the browser posts without user action.
        assertTrue(html, html.contains("document.forms[0].submit()"));
        Map<String, String> fields = formFields(html);
        assertEquals("-" + tracker.getTrackerId() + "-/page?a=1&b=\"2\"", fields.get("RS"));
        // The raw text comes back after the form is read, so the escaping round-trips.
        assertEquals("<de>", fields.get("lang"));
        AuthnRequest request = unmarshal(fields.get("SAMLRequest"));
        assertEquals(SP_POST_URL, request.getAssertionConsumerServiceURL());
        // POST requests carry an enveloped XML signature in place of a query signature.
        assertTrue(envelopedSignatureValid(request, SP_KEY.getCertificate()));
        assertFalse(envelopedSignatureValid(request, IDP_KEY.getCertificate()));
    }

    @Test
    public void signedResponseLogsIn() throws Exception {
        DummyAuthenticationTracker tracker = trackers.create();
        // 81 characters; the response carries only -id-TRACKER, yet login.getRelayState() below
        // returns the full text.
        String longRelayState = "/" + String.join("", Collections.nCopies(80, "y"));
        initiateLogin(longRelayState, null, tracker);
        // Whole response signed with the IdP key, answering the request the tracker recorded.
        Response response = sign(response(tracker.getSamlRequestId(), validAssertion("alice@example.org")), IDP_KEY);

        // true here; a request with no SAML message gives false, as the rejection test shows.
        assertTrue(handle(post(response, "-" + tracker.getTrackerId() + "-TRACKER")));

        assertEquals("alice@example.org", handlers.nameId);
        assertEquals("session-1", handlers.sessionIndex);
        assertEquals(IDP_ENTITY, handlers.idpEntityId);
        LoginInformation login = handlers.login;
        assertEquals(longRelayState, login.getRelayState());
        assertEquals(Arrays.asList("admin", "user"), login.getAttributes().get("role"));
        // Name ID, session index and IdP entity are stored in the HTTP session under these keys.
        assertEquals("alice@example.org", session.getAttribute("samlNameID"));
        assertEquals("session-1", session.getAttribute("samlSessionIndex"));
        assertEquals(IDP_ENTITY, session.getAttribute("identityProvider"));
        assertEquals(SamlStatus.PROCESSED_RESPONSE, tracker.getSamlStatus());
        // The same LoginInformation object reaches both the handler and the tracker.
        assertSame(login, tracker.getLoginInformation());
    }

    @Test
    public void signedAssertionInUnsignedResponseLogsIn() throws Exception {
        DummyAuthenticationTracker tracker = trackers.create();
        initiateLogin("/page", null, tracker);
        // Only the assertion is signed and no request ID is given, yet the login succeeds.
        Response response = response(null, sign(validAssertion("bob@example.org"), IDP_KEY));

        // /page is short enough to travel as is after the tracker prefix.
        handle(post(response, "-" + tracker.getTrackerId() + "-/page"));

        assertEquals("bob@example.org", handlers.nameId);
        assertEquals("/page", handlers.login.getRelayState());
        assertEquals(SamlStatus.PROCESSED_RESPONSE, tracker.getSamlStatus());
    }

    @Test
    public void encryptedAssertionLogsIn() throws Exception {
        DummyAuthenticationTracker tracker = trackers.create();
        initiateLogin("/page", null, tracker);
        Response response = statusResponse(Response.class, tracker.getSamlRequestId(), SUCCESS);
        // Assertion signed, then encrypted for the SP; the outer response stays unsigned.
        response.getEncryptedAssertions().add(encryptForSp(sign(validAssertion("carol@example.org"), IDP_KEY)));

        // No relay state is sent, yet the tracker still reaches PROCESSED_RESPONSE below.
        handle(post(response, null));

        assertEquals("carol@example.org", handlers.nameId);
        assertEquals(Arrays.asList("admin", "user"), handlers.login.getAttributes().get("role"));
        assertEquals(SamlStatus.PROCESSED_RESPONSE, tracker.getSamlStatus());
        // The last recorded message has its decrypted assertion filled in.
        assertNotNull(tracker.getMessages().get(tracker.getMessages().size() - 1).getDecryptedAssertion());

        // A new response wrapping a copy of the same encrypted assertion still counts as a repeat.
        Response replay = statusResponse(Response.class, null, SUCCESS);
        replay.getEncryptedAssertions().add(XMLObjectSupport.cloneXMLObject(response.getEncryptedAssertions().get(0)));
        expect(MessageIdAlreadyPresentException.class, replay);
    }

    @Test
    public void redirectResponseWithQuerySignatureLogsIn() throws Exception {
        DummyAuthenticationTracker tracker = trackers.create();
        initiateLogin("/page", null, tracker);
        Response response = response(tracker.getSamlRequestId(), validAssertion("dave@example.org"));

        // Sent as a redirect query signed with the IdP key; the response XML itself is unsigned.
        handle(redirect(response, "-" + tracker.getTrackerId() + "-/page", IDP_KEY));

        assertEquals("dave@example.org", handlers.nameId);
        assertEquals("/page", handlers.login.getRelayState());
        assertEquals("dave@example.org", session.getAttribute("samlNameID"));
    }

    @Test
    public void invalidResponsesAreRejected() throws Exception {
        // Configured directly with no login initiated, so no response here answers a recorded
        // request.
        wrapper.configure(config, trackers);
        // Signed by a key that no configured IdP uses.
        expect(MessageSignatureVerificationFailedException.class, sign(response(null, validAssertion("eve")), OTHER_KEY));
        expect(MessageSignatureVerificationFailedException.class, response(null, validAssertion("eve")));
        // The assertion's window ended two minutes ago.
        expect(MessageExpiredException.class, sign(response(null, assertion("eve", new DateTime().minusMinutes(2))), IDP_KEY));
        // Signed and well formed, but carrying the Responder status instead of success.
        expect(UnexpectedStatusException.class, sign(statusResponse(Response.class, null, "urn:oasis:names:tc:SAML:2.0:status:Responder"), IDP_KEY));
        Response unknownIssuer = response(null, validAssertion("eve"));
        unknownIssuer.getIssuer().setValue("https://unknown.example");
        // Correct signature, but the issuer names no configured IdP, which yields a configuration
        // error rather than a signature failure.
        expect(SAMLWrapperConfigurationException.class, sign(unknownIssuer, IDP_KEY));

        Response once = sign(response(null, validAssertion("eve")), IDP_KEY);
        // The first delivery passes; the identical second one is rejected as a repeat.
        handle(post(once, null));
        expect(MessageIdAlreadyPresentException.class, once);

        // A POST without SAML parameters is simply not handled, and no exception is thrown.
        assertFalse(handle(new MockHttpServletRequest("POST", "/saml")));
        // Among all trackers, only the one for the single accepted response reached
        // PROCESSED_RESPONSE.
        assertEquals(1, trackers.byId.values().stream().filter(t -> t.getSamlStatus() == SamlStatus.PROCESSED_RESPONSE).count());
    }

    /**
     * Fails if the response is accepted; otherwise requires exactly the expected class, not a
     * subclass or parent, and a tracker on the exception.
     */
    private void expect(Class<? extends SAMLWrapperException> expected, Response response) throws Exception {
        try {
            handle(post(response, null));
            fail("Expected " + expected.getSimpleName());
        } catch (SAMLWrapperException e) {
            assertEquals(e.toString(), expected, e.getClass());
            assertNotNull(e.getTracker());
        }
    }

    @Test
    public void additionalAuthenticationChecksTheNameId() throws Exception {
        DummyAuthenticationTracker login = trackers.create();
        initiateLogin("/page", null, login);
        // A normal login first stores alice in the session.
        handle(post(sign(response(login.getSamlRequestId(), validAssertion("alice@example.org")), IDP_KEY), null));

        // The same name ID first, then a different one.
        for (String nameId : new String[] { "alice@example.org", "mallory@example.org" }) {
            DummyAuthenticationTracker tracker = trackers.create();
            MockHttpServletRequest req = new MockHttpServletRequest("GET", "/reauth");
            req.setSession(session);
            MockHttpServletResponse resp = new MockHttpServletResponse();
            // A reauthentication request must carry ForceAuthn and the fixed REAUTH_RELAYSTATE in
            // place of a tracker prefix.
            wrapper.requestAdditionalAuthentication(req, resp, null, tracker);

            Map<String, String> query = query(resp.getRedirectedUrl());
            assertEquals(SAMLWrapperImpl.REAUTH_RELAYSTATE, query.get("RelayState"));
            AuthnRequest request = inflate(query.get("SAMLRequest"));
            assertTrue(request.isForceAuthn());

            // The response answers this request's ID and returns with the fixed relay state.
            handle(post(sign(response(request.getID(), validAssertion(nameId)), IDP_KEY), SAMLWrapperImpl.REAUTH_RELAYSTATE));

            // The reauthentication handler gets this request's tracker each time, whether the name
            // ID matches or not.
            assertSame(tracker, handlers.reauthenticated);
        }
        DummyAuthenticationTracker[] all = trackers.byId.values().toArray(new DummyAuthenticationTracker[0]);
        // Index 1 is the matching reauthentication, and index 2 is the one answered for mallory.
        assertEquals(Status.REAUTHENTICATED, all[1].getStatus());
        assertEquals(Status.FAILED, all[2].getStatus());
        // A failed reauthentication leaves the session's name ID unchanged.
        assertEquals("alice@example.org", session.getAttribute("samlNameID"));
    }
}
