/*
 * Shared fixtures for the wrapper tests. Provides fixed SP and IdP entity IDs and URLs, three
 * generated certificates with keys, and the configuration, tracker repository and handler objects
 * a caller would pass in. Builders play the IdP with OpenSAML: status responses, assertions,
 * logout requests, enveloped signing, encryption for the SP, and the POST and HTTP-Redirect
 * bindings. Readers decode what the SP sends back, such as redirect queries, deflated messages,
 * query signatures and HTML form fields. The configuration classes expose package-private fields
 * that tests change before calling configure.
 */
package com.priritor.samlwrapper.opensaml3;

import com.priritor.samlwrapper.api.CertificateAndKey;
import com.priritor.samlwrapper.api.EmptySAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.LoginHandler;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.LogoutHandler;
import com.priritor.samlwrapper.api.LogoutPageMessage;
import com.priritor.samlwrapper.api.SAMLWrapper.Binding;
import com.priritor.samlwrapper.api.SAMLWrapper.NameIdFormat;
import com.priritor.samlwrapper.api.SAMLWrapper.ProtocolBindingOfResponse;
import com.priritor.samlwrapper.api.SAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration;
import com.priritor.samlwrapper.api.metadata.MetadataInformation;
import com.priritor.samlwrapper.api.tracker.DummyAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerRepository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;
import java.util.zip.Inflater;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTime;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.messaging.context.MessageContext;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.common.binding.SAMLBindingSupport;
import org.opensaml.saml.common.messaging.context.SAMLEndpointContext;
import org.opensaml.saml.common.messaging.context.SAMLPeerEntityContext;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.binding.encoding.impl.HTTPRedirectDeflateEncoder;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.AttributeValue;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.EncryptedAssertion;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.RequestAbstractType;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.SessionIndex;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.StatusResponseType;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.encryption.Encrypter;
import org.opensaml.saml.saml2.metadata.SingleSignOnService;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.credential.CredentialSupport;
import org.opensaml.xmlsec.SignatureSigningParameters;
import org.opensaml.xmlsec.context.SecurityParametersContext;
import org.opensaml.xmlsec.encryption.support.DataEncryptionParameters;
import org.opensaml.xmlsec.encryption.support.EncryptionConstants;
import org.opensaml.xmlsec.encryption.support.KeyEncryptionParameters;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.SignatureValidator;
import org.opensaml.xmlsec.signature.support.Signer;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * What a caller hands in (configurations, a tracker repository, handlers), and an IdP played with OpenSAML.
 */
class TestSupport {

    /**
     * The SP's POST and redirect URLs here are what SpConfig reports to the wrapper and where
     * redirect() aims IdP messages.
     */
    static final String SP_ENTITY = "https://sp.example/metadata";
    static final String SP_POST_URL = "https://sp.example/saml/post";
    static final String SP_REDIRECT_URL = "https://sp.example/saml/redirect";
    static final String IDP_ENTITY = "https://idp.example/idp";
    static final String SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";

    /**
     * Must stay above the keys: static fields are set in textual order, and createCertificate
     * would meet a null certUtil otherwise.
     */
    static final CertUtilImpl certUtil = new CertUtilImpl();
    /**
     * Each certificate is generated once, when the class loads; OTHER_KEY appears in no
     * configuration, so messages signed with it should fail verification.
     */
    static final CertificateAndKey SP_KEY = createCertificate("CN=sp");
    static final CertificateAndKey IDP_KEY = createCertificate("CN=idp");
    static final CertificateAndKey OTHER_KEY = createCertificate("CN=other");

    static {
        new SAMLWrapperImpl(); // initializes OpenSAML
    }

    /**
     * Wraps checked exceptions so the method can be used in static field initializers; a failure
     * there surfaces as an error loading this class.
     */
    static CertificateAndKey createCertificate(String subject) {
        try {
            return certUtil.createCertificate(subject);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The SP uses SP_KEY as certificate and key; metadataInformation starts as the empty
     * configuration's value and a test may replace it.
     */
    static class SpConfig implements SAMLWrapperConfiguration {
        String certificatePEM = SP_KEY.getCertificatePEM();
        String privateKeyPEM = SP_KEY.getPrivateKeyPEM();
        List<SAMLWrapperIdpConfiguration> idps = new ArrayList<>();
        MetadataInformation metadataInformation = new EmptySAMLWrapperConfiguration().getMetadataInformation();

        public String getCertificatePEM() { return certificatePEM; }
        public String getPrivateKeyPEM() { return privateKeyPEM; }
        public String getEntityId() { return SP_ENTITY; }
        public String getPostBindingURL() { return SP_POST_URL; }
        public String getRedirectBindingURL() { return SP_REDIRECT_URL; }
        public Collection<SAMLWrapperIdpConfiguration> getIdPConfigurations() { return idps; }
        public int getClockSkew() { return 60; }
        public boolean isEnforceResponseValidityDates() { return true; }
        public boolean isEnforceResponseIDUniqueness() { return true; }
        public MetadataInformation getMetadataInformation() { return metadataInformation; }
        public boolean isIncludeLogoutUrlInMetadata() { return false; }
        public boolean isIncludeSigningCertificateInMetadata() { return false; }
        public boolean isIncludeEncryptionCertificateInMetadata() { return false; }
    }

    static class IdpConfig implements SAMLWrapperIdpConfiguration {
        String entityId = IDP_ENTITY;
        /**
         * A mutable copy so tests can add or remove trusted IdP certificates; initially only
         * IDP_KEY is trusted.
         */
        List<String> certificatePEMs = new ArrayList<>(Collections.singletonList(IDP_KEY.getCertificatePEM()));
        /**
         * A test may set this to an empty string to make logout answers go to the redirect logout
         * URL.
         */
        String redirectBindingLogoutResponseURL = "https://idp.example/slo/redirect/response";
        boolean signRequests = true;
        boolean enableSingleLogout = true;
        Binding loginBinding = Binding.REDIRECT;
        Binding logoutBinding = Binding.REDIRECT;
        NameIdFormat nameIdFormat = NameIdFormat.EMAIL_ADDRESS;
        /**
         * Left null or false by default; the tests shown change only acceptUnsignedLogoutResponse
         * of these.
         */
        String relayStateParameterName;
        boolean acceptUnsignedLogoutResponse;
        boolean useUrlFromRequest;
        boolean sendLogoutResponseAfterLogoutRequest = true;
        List<String> authnContextClassRefs = new ArrayList<>();

        /**
         * Fixed answers the tests do not vary; logout requests without signature or session index
         * are always refused.
         */
        public int getId() { return 1; }
        public int getWeight() { return 1; }
        public String getName() { return "idp"; }
        public String getEntityId() { return entityId; }
        public String getPostBindingURL() { return "https://idp.example/sso/post"; }
        public String getPostBindingLogoutURL() { return "https://idp.example/slo/post"; }
        public String getPostBindingLogoutResponseURL() { return null; }
        public String getRedirectBindingURL() { return "https://idp.example/sso/redirect"; }
        public String getRedirectBindingLogoutURL() { return "https://idp.example/slo/redirect"; }
        public String getRedirectBindingLogoutResponseURL() { return redirectBindingLogoutResponseURL; }
        public Collection<String> getCertificatePEMs() { return certificatePEMs; }
        public boolean isSignRequests() { return signRequests; }
        public boolean isEnableSingleLogout() { return enableSingleLogout; }
        public Binding getSelectedLoginBinding() { return loginBinding; }
        public Binding getSelectedLogoutBinding() { return logoutBinding; }
        public ProtocolBindingOfResponse getProtocolBindingOfResponse() { return ProtocolBindingOfResponse.POST; }
        public NameIdFormat getNameIdFormatInRequest() { return nameIdFormat; }
        public String getRelayStateParameterName() { return relayStateParameterName; }
        public boolean isAcceptUnsignedLogoutResponse() { return acceptUnsignedLogoutResponse; }
        public boolean isAcceptUnsignedLogoutRequest() { return false; }
        public boolean isAcceptLogoutRequestWithoutSessionIndex() { return false; }
        public boolean isUseUrlFromRequest() { return useUrlFromRequest; }
        public boolean isSendLogoutResponseAfterLogoutRequest() { return sendLogoutResponseAfterLogoutRequest; }
        public boolean isCheckCertificateValidity() { return true; }
        public AuthnContextComparisonType getAuthnContextComparisonType() { return AuthnContextComparisonType.exact; }
        public List<String> getAuthnContextClassRefs() { return authnContextClassRefs; }
        public List<String> getAuthnContextDeclRefs() { return Collections.emptyList(); }
    }

    /**
     * The LinkedHashMap keeps creation order, so find returns the earliest created tracker that
     * matches.
     */
    static class Trackers implements SAMLAuthenticationTrackerRepository<DummyAuthenticationTracker> {
        final Map<String, DummyAuthenticationTracker> byId = new LinkedHashMap<>();

        public DummyAuthenticationTracker create() {
            DummyAuthenticationTracker tracker = new DummyAuthenticationTracker();
            byId.put(tracker.getTrackerId(), tracker);
            return tracker;
        }

        /**
         * Returns null for an unknown ID unless createIfMissing is true, in which case a new
         * tracker is created and stored.
         */
        public DummyAuthenticationTracker get(String trackerId, boolean createIfMissing) {
            DummyAuthenticationTracker tracker = byId.get(trackerId);
            return tracker == null && createIfMissing ? create() : tracker;
        }

        public DummyAuthenticationTracker getBySamlRequestId(String id) {
            return find(id, DummyAuthenticationTracker::getSamlRequestId);
        }

        public DummyAuthenticationTracker getBySamlLogoutRequestId(String id) {
            return find(id, DummyAuthenticationTracker::getSamlLogoutRequestId);
        }

        /**
         * Linear scan over all trackers; id must be non-null since equals is called on it, and
         * trackers whose key is null never match.
         */
        private DummyAuthenticationTracker find(String id, Function<DummyAuthenticationTracker, String> key) {
            return byId.values().stream().filter(tracker -> id.equals(key.apply(tracker))).findFirst().orElse(null);
        }
    }

    /** The caller's handlers; they record what the library hands them. */
    static class Handlers implements LoginHandler, LogoutHandler {
        /**
         * Values passed to the last login call; a later login overwrites them.
         */
        LoginInformation login;
        String sessionIndex, nameId, idpEntityId;
        SAMLAuthenticationTracker reauthenticated;
        /**
         * Counts every logout call, whether from initiateSingleLogout or from an IdP's
         * LogoutRequest.
         */
        int logouts;
        /**
         * Null until showLoggedOutPage runs; tests reset it to null to detect a new call.
         */
        List<LogoutPageMessage> loggedOutMessages;

        public void login(HttpServletRequest req, HttpServletResponse resp, LoginInformation loginInformation, SAMLAuthenticationTracker tracker,
                String sessionIndex, String nameId, String idpEntityId) {
            this.login = loginInformation;
            this.sessionIndex = sessionIndex;
            this.nameId = nameId;
            this.idpEntityId = idpEntityId;
        }

        public void showAdditionalAuthenticationResult(SAMLAuthenticationTracker tracker, HttpServletRequest req, HttpServletResponse resp) {
            reauthenticated = tracker;
        }

        public void logout(HttpServletRequest req, HttpServletResponse resp, SAMLAuthenticationTracker tracker) {
            logouts++;
        }

        public void showLoggedOutPage(HttpServletRequest req, HttpServletResponse resp, SAMLAuthenticationTracker tracker, List<LogoutPageMessage> messages) {
            loggedOutMessages = messages;
        }
    }

    // ---- the IdP ----

    static Credential credential(CertificateAndKey key) {
        // Pairs the certificate with its private key, so the credential can sign.
        return CredentialSupport.getSimpleCredential(key.getCertificate(), key.getPrivateKey());
    }

    static Issuer issuer(String value) {
        Issuer issuer = SAMLHelper.buildSAMLObject(Issuer.class);
        issuer.setValue(value);
        return issuer;
    }

    /**
     * The ID starts with "_" because an XML ID cannot start with the digit a UUID may begin with;
     * the issue instant is now and the issuer is the IdP.
     */
    static <T extends StatusResponseType> T statusResponse(Class<T> type, String inResponseTo, String statusCode) {
        T response = SAMLHelper.buildSAMLObject(type);
        response.setID("_" + UUID.randomUUID());
        response.setIssueInstant(new DateTime());
        response.setInResponseTo(inResponseTo);
        response.setIssuer(issuer(IDP_ENTITY));
        Status status = SAMLHelper.buildSAMLObject(Status.class);
        StatusCode code = SAMLHelper.buildSAMLObject(StatusCode.class);
        code.setValue(statusCode);
        status.setStatusCode(code);
        response.setStatus(status);
        return response;
    }

    /** An assertion for the name id with session index "session-1", valid until the given time, and two values of "role". */
    static Assertion assertion(String nameId, DateTime notOnOrAfter) {
        Assertion assertion = SAMLHelper.buildSAMLObject(Assertion.class);
        assertion.setID("_" + UUID.randomUUID());
        assertion.setIssueInstant(new DateTime());
        assertion.setIssuer(issuer(IDP_ENTITY));
        Subject subject = SAMLHelper.buildSAMLObject(Subject.class);
        NameID nameIdObj = SAMLHelper.buildSAMLObject(NameID.class);
        nameIdObj.setValue(nameId);
        subject.setNameID(nameIdObj);
        assertion.setSubject(subject);
        Conditions conditions = SAMLHelper.buildSAMLObject(Conditions.class);
        // NotBefore lies five minutes in the past so the assertion is already valid when the SP
        // checks it.
        conditions.setNotBefore(new DateTime().minusMinutes(5));
        conditions.setNotOnOrAfter(notOnOrAfter);
        assertion.setConditions(conditions);
        AuthnStatement authnStatement = SAMLHelper.buildSAMLObject(AuthnStatement.class);
        authnStatement.setAuthnInstant(new DateTime());
        authnStatement.setSessionIndex("session-1");
        assertion.getAuthnStatements().add(authnStatement);
        AttributeStatement attributeStatement = SAMLHelper.buildSAMLObject(AttributeStatement.class);
        Attribute attribute = SAMLHelper.buildSAMLObject(Attribute.class);
        attribute.setName("role");
        for (String value : new String[] { "admin", "user" }) {
            // Built through the builder factory with the AttributeValue element name and the
            // xs:string type, so each value is a typed string.
            XSString xsValue = (XSString) XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilder(XSString.TYPE_NAME)
                    .buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
            xsValue.setValue(value);
            attribute.getAttributeValues().add(xsValue);
        }
        attributeStatement.getAttributes().add(attribute);
        assertion.getAttributeStatements().add(attributeStatement);
        return assertion;
    }

    static Response response(String inResponseTo, Assertion assertion) {
        Response response = statusResponse(Response.class, inResponseTo, SUCCESS);
        response.getAssertions().add(assertion);
        return response;
    }

    /**
     * Uses only the SP certificate, no private key; an AES-128 data key is wrapped with RSA-OAEP
     * and placed inline in the EncryptedAssertion, so the SP's private key alone unlocks it.
     */
    static EncryptedAssertion encryptForSp(Assertion assertion) throws Exception {
        DataEncryptionParameters dataParameters = new DataEncryptionParameters();
        dataParameters.setAlgorithm(EncryptionConstants.ALGO_ID_BLOCKCIPHER_AES128);
        KeyEncryptionParameters keyParameters = new KeyEncryptionParameters();
        keyParameters.setEncryptionCredential(CredentialSupport.getSimpleCredential(SP_KEY.getCertificate(), null));
        keyParameters.setAlgorithm(EncryptionConstants.ALGO_ID_KEYTRANSPORT_RSAOAEP);
        Encrypter encrypter = new Encrypter(dataParameters, keyParameters);
        encrypter.setKeyPlacement(Encrypter.KeyPlacement.INLINE);
        return encrypter.encrypt(assertion);
    }

    /** Signs the object (enveloped) with the key; it is marshalled, so a parent keeps the signature. */
    static <T extends SignableSAMLObject> T sign(T object, CertificateAndKey key) throws Exception {
        Signature signature = SAMLHelper.buildSAMLObject(Signature.class);
        signature.setSigningCredential(credential(key));
        signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        object.setSignature(signature);
        // The object must be marshalled after setSignature and before signObject, because signing
        // computes over the DOM that marshalling builds.
        XMLObjectSupport.marshall(object);
        Signer.signObject(signature);
        return object;
    }

    /**
     * The name id is fixed to the one loggedIn stores, so only the session index decides whether
     * the request applies.
     */
    static LogoutRequest logoutRequest(String sessionIndex) {
        LogoutRequest request = SAMLHelper.buildSAMLObject(LogoutRequest.class);
        request.setID("_" + UUID.randomUUID());
        request.setIssueInstant(new DateTime());
        request.setIssuer(issuer(IDP_ENTITY));
        NameID nameId = SAMLHelper.buildSAMLObject(NameID.class);
        nameId.setValue("alice@example.org");
        request.setNameID(nameId);
        SessionIndex index = SAMLHelper.buildSAMLObject(SessionIndex.class);
        index.setSessionIndex(sessionIndex);
        request.getSessionIndexes().add(index);
        return request;
    }

    /** The message POSTed to the SP, as the IdP's form sends it. */
    static MockHttpServletRequest post(SAMLObject message, String relayState) {
        // POST carries the XML base64-encoded without deflating; the parameter name follows the
        // message type, so requests go as SAMLRequest and responses as SAMLResponse.
        MockHttpServletRequest req = new MockHttpServletRequest("POST", "/saml");
        String xml = SAMLHelper.xmlObjectToString(message);
        req.addParameter(message instanceof RequestAbstractType ? "SAMLRequest" : "SAMLResponse",
                Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)));
        if (relayState != null) {
            req.addParameter("RelayState", relayState);
        }
        return req;
    }

    /** The message sent to the SP with the HTTP-Redirect binding, its query signed with the key unless that is null. */
    static MockHttpServletRequest redirect(SAMLObject message, String relayState, CertificateAndKey key) throws Exception {
        // Runs OpenSAML's own redirect encoder, which deflates the message and adds RelayState
        // and, with a key, SigAlg and Signature, then turns the resulting URL into a GET request.
        MessageContext<SAMLObject> context = new MessageContext<>();
        context.setMessage(message);
        SAMLBindingSupport.setRelayState(context, relayState);
        SingleSignOnService endpoint = SAMLHelper.buildSAMLObject(SingleSignOnService.class);
        endpoint.setBinding(SAMLConstants.SAML2_REDIRECT_BINDING_URI);
        endpoint.setLocation(SP_REDIRECT_URL);
        // The encoder takes the destination from the peer endpoint context, so the URL points at
        // SP_REDIRECT_URL.
        context.getSubcontext(SAMLPeerEntityContext.class, true).getSubcontext(SAMLEndpointContext.class, true).setEndpoint(endpoint);
        // Without a key no signing parameters are set and the query goes unsigned.
        if (key != null) {
            SignatureSigningParameters parameters = new SignatureSigningParameters();
            parameters.setSigningCredential(credential(key));
            parameters.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
            context.getSubcontext(SecurityParametersContext.class, true).setSignatureSigningParameters(parameters);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        HTTPRedirectDeflateEncoder encoder = new HTTPRedirectDeflateEncoder();
        encoder.setMessageContext(context);
        encoder.setHttpServletResponse(response);
        encoder.initialize();
        encoder.encode();
        String url = response.getRedirectedUrl();
        MockHttpServletRequest req = new MockHttpServletRequest("GET", "/saml");
        // The raw query string is kept so the SP can verify the signature over the exact encoded
        // text; the decoded parameters are added as well.
        req.setQueryString(url.substring(url.indexOf('?') + 1));
        query(url).forEach(req::addParameter);
        return req;
    }

    // ---- reading what the SP sends ----

    static Map<String, String> query(String url) throws Exception {
        // Each pair must contain '='; names and values are URL-decoded, and a repeated name keeps
        // its last value.
        Map<String, String> parameters = new LinkedHashMap<>();
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            int eq = pair.indexOf('=');
            parameters.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return parameters;
    }

    /** Whether the Signature parameter of a redirect URL verifies, over the query before it, against the certificate. */
    static boolean querySignatureValid(String url, X509Certificate certificate) throws Exception {
        String queryString = url.substring(url.indexOf('?') + 1);
        // The signed part is everything before "&Signature=", so Signature must not be the first
        // parameter.
        String signed = queryString.substring(0, queryString.indexOf("&Signature="));
        // SHA256withRSA matches the RSA-SHA256 algorithm the SP is expected to use.
        java.security.Signature verifier = java.security.Signature.getInstance("SHA256withRSA");
        verifier.initVerify(certificate);
        verifier.update(signed.getBytes(StandardCharsets.UTF_8));
        return verifier.verify(Base64.getDecoder().decode(query(url).get("Signature")));
    }

    static <T extends XMLObject> T inflate(String base64) throws Exception {
        // Inflater(true) reads raw deflate data without a zlib header, which is how the redirect
        // binding compresses messages.
        InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64)), new Inflater(true));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return parse(out.toByteArray());
    }

    /**
     * For POST messages, which are only base64-encoded, not deflated.
     */
    static <T extends XMLObject> T unmarshal(String base64) throws Exception {
        return parse(Base64.getDecoder().decode(base64));
    }

    @SuppressWarnings("unchecked")
    static <T extends XMLObject> T parse(byte[] xml) throws Exception {
        // The unchecked cast lets callers assign to the type they expect; a different element
        // shows up as a ClassCastException at that assignment.
        return (T) XMLObjectSupport.unmarshallFromInputStream(XMLObjectProviderRegistrySupport.getParserPool(), new ByteArrayInputStream(xml));
    }

    /** The hidden fields of an HTML form, their values unescaped. */
    static Map<String, String> formFields(String html) {
        Map<String, String> fields = new LinkedHashMap<>();
        // Matches only inputs written with the attributes in the order type, name, value.
        Matcher matcher = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(html);
        while (matcher.find()) {
            fields.put(unescape(matcher.group(1)), unescape(matcher.group(2)));
        }
        return fields;
    }

    private static String unescape(String html) {
        // Handles decimal and hexadecimal character references: for "&#x3a;" group 1 is "x" and
        // group 2 is "3a", parsed with radix 16 to 58, which is ':'.
        Matcher matcher = Pattern.compile("&#(x?)([0-9a-fA-F]+);").matcher(html);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            int code = Integer.parseInt(matcher.group(2), matcher.group(1).isEmpty() ? 10 : 16);
            // quoteReplacement keeps a decoded '$' or '\' from being read as a replacement
            // pattern.
            matcher.appendReplacement(out, Matcher.quoteReplacement(String.valueOf((char) code)));
        }
        matcher.appendTail(out);
        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
        return out.toString().replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    static boolean envelopedSignatureValid(SignableSAMLObject object, X509Certificate certificate) {
        try {
            // The profile check makes sure the signature follows the SAML profile for this object
            // before the cryptographic check; a SignatureException from either step gives false.
            new SAMLSignatureProfileValidator().validate(object.getSignature());
            SignatureValidator.validate(object.getSignature(), CredentialSupport.getSimpleCredential(certificate, null));
            return true;
        } catch (SignatureException e) {
            return false;
        }
    }
}
