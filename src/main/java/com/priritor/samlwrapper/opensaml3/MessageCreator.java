/*
 * Builds three outgoing SAML 2.0 messages as OpenSAML objects: authentication requests, logout
 * requests and logout responses. Each method creates the root object through
 * SAMLHelper.buildSAMLObject, stamps it with the current time, a destination and a fresh random ID
 * from one shared static generator, then attaches an Issuer and the elements specific to that
 * message. No signing or encoding happens here. Only createLogoutRequest writes to the tracker,
 * storing the ID it generated.
 */
package com.priritor.samlwrapper.opensaml3;

import com.priritor.samlwrapper.api.SAMLWrapper.NameIdFormat;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration.AuthnContextComparisonType;
import com.priritor.samlwrapper.api.exception.MessageCreationException;
import com.priritor.samlwrapper.api.exception.SAMLWrapperException;
import com.priritor.samlwrapper.api.tracker.DummyAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.utilities.java.support.security.RandomIdentifierGenerationStrategy;

import org.joda.time.DateTime;
import org.opensaml.saml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml.saml2.core.AuthnContextComparisonTypeEnumeration;
import org.opensaml.saml.saml2.core.AuthnContextDeclRef;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.LogoutResponse;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.NameIDPolicy;
import org.opensaml.saml.saml2.core.RequestedAuthnContext;
import org.opensaml.saml.saml2.core.SessionIndex;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.StatusMessage;

/**
 * Class for creating SAML messages.
 */
class MessageCreator {

	/**
	 * Static, so every instance and every method here draws message IDs from this one generator.
	 * Each call returns a new random identifier.
	 */
	private static final RandomIdentifierGenerationStrategy secureRandomIdGenerator = new RandomIdentifierGenerationStrategy();

	/**
	 * Creates a SSO request.
	 *
	 * @return created SSO request
	 */
	AuthnRequest createAuthenticationRequest(final String idpDestination, final String consumerUrl, final String issuer, final String bindingString,
			final NameIdFormat nameIdFormatInRequest, @Nullable final AuthnContextComparisonType authnContextComparisonType,
			@Nonnull final List<String> authnContextClassRefs, @Nonnull final List<String> authnContextDeclRefs, final boolean forceAuthentication,
			final SAMLAuthenticationTracker tracker) throws SAMLWrapperException {

		// Sets the issue time, destination, protocol binding, assertion consumer URL, ID and
		// Issuer, then adds NameIDPolicy, RequestedAuthnContext and ForceAuthn only when their
		// inputs ask for them. Optional elements that are not asked for are left out rather than
		// written with empty values.
		final AuthnRequest authnRequest = SAMLHelper.buildSAMLObject(AuthnRequest.class);
		final DateTime now = new DateTime();
		authnRequest.setIssueInstant(now);
		authnRequest.setDestination(idpDestination);
		// A null binding leaves the ProtocolBinding attribute absent from the request.
		if (bindingString != null) {
			authnRequest.setProtocolBinding(bindingString);
		}
		authnRequest.setAssertionConsumerServiceURL(consumerUrl);
		authnRequest.setID(secureRandomIdGenerator.generateIdentifier());

		final Issuer issuerObj = SAMLHelper.buildSAMLObject(Issuer.class);
		issuerObj.setValue(issuer);
		authnRequest.setIssuer(issuerObj);

		// NONE omits NameIDPolicy entirely. A null format also passes this test and then throws
		// NullPointerException at the switch, so callers must pass NONE rather than null.
		if (nameIdFormatInRequest != NameIdFormat.NONE) {
			final NameIDPolicy nameIdPolicy = SAMLHelper.buildSAMLObject(NameIDPolicy.class);
			// AllowCreate is always true whenever a policy is sent, which permits the IdP to
			// create a new identifier for the principal.
			nameIdPolicy.setAllowCreate(true);

			// Maps each enum constant to its SAML NameID format URN. For example, EMAIL_ADDRESS
			// becomes "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress".
			switch (nameIdFormatInRequest) {
				case UNSPECIFIED:
					nameIdPolicy.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
					break;
				case EMAIL_ADDRESS:
					nameIdPolicy.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
					break;
				case X509_SUBJECT:
					nameIdPolicy.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName");
					break;
				case WINDOWS_DOMAIN_QUALIFIED_NAME:
					nameIdPolicy.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:WindowsDomainQualifiedName");
					break;
				case KERBEROS:
					nameIdPolicy.setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:kerberos");
					break;
				case ENTITY:
					nameIdPolicy.setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:entity");
					break;
				case PERSISTENT:
					nameIdPolicy.setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent");
					break;
				case TRANSIENT:
					nameIdPolicy.setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");
					break;
				default:
					// Reached only by an enum constant not listed above. The exception is given a
					// new DummyAuthenticationTracker, not the tracker passed in.
					throw new SAMLWrapperException("Unexpected value for NameIdFormat", new DummyAuthenticationTracker());
			}

			authnRequest.setNameIDPolicy(nameIdPolicy);
		}

		// Use requested context if one of both lists is not empty
		if (!authnContextClassRefs.isEmpty() || !authnContextDeclRefs.isEmpty()) {
			// Example: one class ref and no decl refs produce an element holding a single
			// AuthnContextClassRef.
			final RequestedAuthnContext requestedAuthnContext = SAMLHelper.buildSAMLObject(RequestedAuthnContext.class);

			// Comparison type is not set if not specified
			if (authnContextComparisonType != null) {
				// Maps each lowercase configuration constant to the OpenSAML enumeration. For
				// example, minimum becomes MINIMUM. Any other value falls to default, which leaves
				// Comparison unset.
				switch (authnContextComparisonType) {
					case exact:
						requestedAuthnContext.setComparison(AuthnContextComparisonTypeEnumeration.EXACT);
						break;
					case minimum:
						requestedAuthnContext.setComparison(AuthnContextComparisonTypeEnumeration.MINIMUM);
						break;
					case maximum:
						requestedAuthnContext.setComparison(AuthnContextComparisonTypeEnumeration.MAXIMUM);
						break;
					case better:
						requestedAuthnContext.setComparison(AuthnContextComparisonTypeEnumeration.BETTER);
						break;
					default:
						break;
				}
			}

			// Each string becomes one element, and the list order is kept in the XML. Class refs
			// are added before decl refs.
			for (final String value : authnContextClassRefs) {
				final AuthnContextClassRef authnContextClassRef = SAMLHelper.buildSAMLObject(AuthnContextClassRef.class);
				authnContextClassRef.setAuthnContextClassRef(value);
				requestedAuthnContext.getAuthnContextClassRefs().add(authnContextClassRef);
			}

			for (final String value : authnContextDeclRefs) {
				final AuthnContextDeclRef authnContextDeclRef = SAMLHelper.buildSAMLObject(AuthnContextDeclRef.class);
				authnContextDeclRef.setAuthnContextDeclRef(value);
				requestedAuthnContext.getAuthnContextDeclRefs().add(authnContextDeclRef);
			}

			authnRequest.setRequestedAuthnContext(requestedAuthnContext);
		}

		// The attribute is set only when true. A false value leaves ForceAuthn absent instead of
		// writing false.
		if (forceAuthentication) {
			authnRequest.setForceAuthn(forceAuthentication);
		}

		return authnRequest;
	}

	/**
	 * Creates a logout request
	 *
	 * @return created logout request
	 */
	LogoutRequest createLogoutRequest(final String spEntityId, final String idpDestination, final String nameId, final NameIdFormat nameIdFormatInRequest,
			final Collection<String> sessionIndexes, final SAMLAuthenticationTracker tracker) throws MessageCreationException {

		// Builds the request with its time, destination, NameID, session indexes, ID and Issuer.
		// nameIdFormatInRequest and sessionIndexes must not be null, or the switch or the loop
		// throws NullPointerException. tracker must not be null either.
		final LogoutRequest logoutRequest = SAMLHelper.buildSAMLObject(LogoutRequest.class);
		final DateTime now = new DateTime();
		logoutRequest.setIssueInstant(now);
		logoutRequest.setDestination(idpDestination);

		final NameID nameIdObj = SAMLHelper.buildSAMLObject(NameID.class);
		nameIdObj.setValue(nameId);

		// Unlike the authentication request, NONE is handled as a case here. The NameID is still
		// sent with its value, only without a Format attribute.
		switch (nameIdFormatInRequest) {
			case UNSPECIFIED:
				nameIdObj.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
				break;
			case EMAIL_ADDRESS:
				nameIdObj.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
				break;
			case X509_SUBJECT:
				nameIdObj.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName");
				break;
			case WINDOWS_DOMAIN_QUALIFIED_NAME:
				nameIdObj.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:WindowsDomainQualifiedName");
				break;
			case KERBEROS:
				nameIdObj.setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:kerberos");
				break;
			case ENTITY:
				nameIdObj.setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:entity");
				break;
			case PERSISTENT:
				nameIdObj.setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent");
				break;
			case TRANSIENT:
				nameIdObj.setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");
				break;
			case NONE:
				break;
			// Reached only by an enum constant not listed above. The exception is given a new
			// DummyAuthenticationTracker, not the tracker passed in.
			default:
				throw new MessageCreationException("Unexpected value for NameIdFormat", new DummyAuthenticationTracker());
		}

		// The NameID is always attached, whatever the format.
		logoutRequest.setNameID(nameIdObj);

		// One SessionIndex element per entry, in the collection's iteration order. An empty
		// collection adds none.
		for (final String sessionIndex : sessionIndexes) {
			final SessionIndex sessionIndexObj = SAMLHelper.buildSAMLObject(SessionIndex.class);
			sessionIndexObj.setSessionIndex(sessionIndex);
			logoutRequest.getSessionIndexes().add(sessionIndexObj);
		}

		// The ID is kept in a local variable so that the request and the tracker receive the
		// identical value.
		final String requestId = secureRandomIdGenerator.generateIdentifier();
		logoutRequest.setID(requestId);
		// Records the outgoing request ID on the caller's tracker.
		tracker.setSamlLogoutRequestId(requestId);

		final Issuer issuerObj = SAMLHelper.buildSAMLObject(Issuer.class);
		issuerObj.setValue(spEntityId);
		logoutRequest.setIssuer(issuerObj);

		return logoutRequest;
	}

	/**
	 * Creates a logout response
	 *
	 * @param statusMessageString
	 *            Can be null
	 *
	 * @return created logout response
	 */
	LogoutResponse createLogoutResponse(final String statusCodeString, final String statusMessageString, final String issuer, final String destination,
			final String inResponseTo, final SAMLAuthenticationTracker tracker) throws SAMLWrapperException {
		// Builds a response with its time, destination, InResponseTo, ID, Consent, Issuer and
		// Status. The inResponseTo value is copied through unchanged, and the method does not
		// check it.
		final LogoutResponse logoutResponse = SAMLHelper.buildSAMLObject(LogoutResponse.class);
		final DateTime now = new DateTime();
		logoutResponse.setIssueInstant(now);
		logoutResponse.setDestination(destination);
		logoutResponse.setInResponseTo(inResponseTo);
		logoutResponse.setID(secureRandomIdGenerator.generateIdentifier());
		// Consent is always set to the fixed "unspecified" URN.
		logoutResponse.setConsent("urn:oasis:names:tc:SAML:2.0:consent:unspecified");

		final Issuer issuerObj = SAMLHelper.buildSAMLObject(Issuer.class);
		issuerObj.setValue(issuer);
		logoutResponse.setIssuer(issuerObj);

		final Status status = SAMLHelper.buildSAMLObject(Status.class);
		final StatusCode statusCode = SAMLHelper.buildSAMLObject(StatusCode.class);
		// The status code string is placed in the message without any check against the SAML
		// status code URNs.
		statusCode.setValue(statusCodeString);
		status.setStatusCode(statusCode);

		// A null or empty message leaves out the StatusMessage element. For example, "" produces a
		// Status holding only its StatusCode.
		if (statusMessageString != null && !statusMessageString.isEmpty()) {
			final StatusMessage statusMessage = SAMLHelper.buildSAMLObject(StatusMessage.class);
			statusMessage.setMessage(statusMessageString);
			status.setStatusMessage(statusMessage);
		}

		// Attached last, after the optional StatusMessage has been decided.
		logoutResponse.setStatus(status);

		return logoutResponse;
	}

}
