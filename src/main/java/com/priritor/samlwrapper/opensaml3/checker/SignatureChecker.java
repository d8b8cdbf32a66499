package com.priritor.samlwrapper.opensaml3.checker;

import com.priritor.samlwrapper.api.exception.InvalidMessageException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.opensaml3.IdpSpecificData;
import com.priritor.samlwrapper.opensaml3.SAMLWrapperImpl;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.List;
import java.util.ServiceLoader;

import javax.servlet.http.HttpServletRequest;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;

import org.opensaml.messaging.context.MessageContext;
import org.opensaml.messaging.handler.MessageHandlerException;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.common.messaging.context.SAMLPeerEntityContext;
import org.opensaml.saml.common.messaging.context.SAMLProtocolContext;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.binding.security.impl.SAML2HTTPRedirectDeflateSignatureSecurityHandler;
import org.opensaml.saml.saml2.metadata.RoleDescriptor;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.credential.CredentialResolver;
import org.opensaml.security.credential.impl.StaticCredentialResolver;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.SignatureValidationParameters;
import org.opensaml.xmlsec.context.SecurityParametersContext;
import org.opensaml.xmlsec.keyinfo.KeyInfoCredentialResolver;
import org.opensaml.xmlsec.keyinfo.impl.StaticKeyInfoCredentialResolver;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.SignatureValidationProvider;
import org.opensaml.xmlsec.signature.support.impl.ExplicitKeySignatureTrustEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class SignatureChecker {

	/**
	 * logger
	 */
	private static final Logger logger = LoggerFactory.getLogger(SignatureChecker.class);
	/**
	 * Request parameter name of Signature
	 */
	public static final String PARAM_SIGNATURE = "Signature";
	/**
	 * Request parameter name of Signature algorithm
	 */
	public static final String PARAM_SIGALG = "SigAlg";

	/** validator for checking message signature */
	private static final SignatureValidationProvider validator;
	/** SAML specific signature validator */
	private final SAMLSignatureProfileValidator profileValidator = new SAMLSignatureProfileValidator();

	/**
	 * initialize message validator during classload
	 */
	static {
		ServiceLoader<SignatureValidationProvider> validationLoader = ServiceLoader
				.load(SignatureValidationProvider.class, SAMLWrapperImpl.class.getClassLoader());
		// Takes the first provider found through the SAMLWrapperImpl class loader; if none is
		// registered, next() throws and the class fails to load.
		validator = validationLoader.iterator().next();
	}

	public boolean checkSignature(MessageContext<SAMLObject> messageContext,
			HttpServletRequest servletRequest, IdpSpecificData idpdata,
			SAMLAuthenticationTracker tracker)
			throws InvalidMessageException {

		/*
		 * Skip Signature Check, if it is disabled.
		 */
		if (idpdata.isSkipSignatureCheck()) {
			// With the check skipped, true is returned without looking at the message, so callers
			// cannot tell skipped from verified.
			tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "Signature check is disabled for IdP {}",
					idpdata.getName());
			return true;
		}

		/*
		 * Get the message embedded signature.
		 */
		SAMLObject message = messageContext.getMessage();
		if (!(message instanceof SignableSAMLObject)) {
			throw new InvalidMessageException("Message is no SignableSAMLObject", tracker);
		}
		SignableSAMLObject signableMesage = (SignableSAMLObject) message;

		// An enveloped signature is checked against the credentials whatever the HTTP method; only
		// unsigned messages fall through to the request-parameter check.
		if (signableMesage.isSigned()) {
			logger.debug("signableMesage.isSigned() returned true");
			return checkSignature(signableMesage, idpdata.getCredentials(),
					idpdata.isCheckCertificateValidity(), tracker);

		}
		logger.debug("signableMesage.isSigned() returned false");
		// without an enveloped signature, a POST request is rejected
		String method = servletRequest.getMethod();
		// An unsigned POST message is rejected outright; only GET may carry its signature as query
		// parameters.
		if (method.equals("POST")) {
			tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Unexpected data in POST request");
			throw new InvalidMessageException("Unexpected data in POST request",
					tracker);
		}
		return checkSignature(servletRequest, idpdata.getEntityId(),
				idpdata.getCredentials(), idpdata.isCheckCertificateValidity(),
				messageContext, tracker);
	}

	/**
	 * 
	 * check if message is signed. either via Signature Parameters or via
	 * Signature in message XML
	 * 
	 * @param messageContext
	 *            the message context
	 * @param servletRequest
	 *            the servlet request
	 * @param tracker
	 * @return true if message is signed, false if not
	 * @throws InvalidMessageException
	 *             if message is invalid
	 */
	public boolean isSigned(MessageContext<SAMLObject> messageContext,
			HttpServletRequest servletRequest, SAMLAuthenticationTracker tracker)
			throws InvalidMessageException {
		// Query parameters take precedence: with Signature and SigAlg present, true is returned
		// without inspecting the message, and the message type is not checked.
		if (signatureParametersPresent(servletRequest)) {
			logger.debug("found signature parameters");
			return true;
		} else {
			// get signature parameters
			SAMLObject message = messageContext.getMessage();
			if (!(message instanceof SignableSAMLObject)) {
				throw new InvalidMessageException("Message is no SignableSAMLObject", tracker);
			}
			SignableSAMLObject signableMesage = (SignableSAMLObject) message;
			boolean messageIsSigned = signableMesage.isSigned();
			logger.debug("signableMessage isSigned={}", messageIsSigned);
			return messageIsSigned;
		}
	}

	/**
	 * Checks the signature inside the signableSAMLObject, using the supplied
	 * credentials.
	 * 
	 * @param signableSAMLObject
	 *            the signed SAML request/response
	 * @param credentials
	 *            list of credentials to validate against
	 * @param mustBeValid
	 *            whether Certificate needs to be valid as well
	 * @param tracker
	 * @return true if one credential has validated the signature
	 * @throws InvalidMessageException
	 *             if the DOM or the signature is missing
	 */
	public boolean checkSignature(SignableSAMLObject signableSAMLObject,
			List<BasicX509Credential> credentials, boolean mustBeValid,
			SAMLAuthenticationTracker tracker)
			throws InvalidMessageException {
		if (!signableSAMLObject.isSigned()) {
			tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "trying to validate a signature on an unsigned object, returning false");
			return false;
		}

		Element dom = signableSAMLObject.getDOM();
		if (dom == null)
			throw new InvalidMessageException("signableMessge.getDOM() returned null", tracker);
		// Registers ID as the DOM id attribute so the signature reference can be resolved to this
		// element.
		dom.setIdAttribute("ID", true);

		Signature signature = signableSAMLObject.getSignature();
		if (signature == null) {
			throw new InvalidMessageException("Signature is null", tracker);
		}

		// Null or empty credentials give false, not an exception, so callers must treat false as a
		// failed check.
		if ((credentials == null) || credentials.isEmpty()) {
			tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "No credentials available");
			return false;
		}

		// Profile validation runs before any credential is tried; a failure returns false instead
		// of throwing.
		try {
			profileValidator.validate(signature);
		} catch (SignatureException e) {
			tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Signature profile validation failed", e);
			return false;
		}

		// try all credentials until one works
		for (int i = 0; i < credentials.size(); i++) {
			BasicX509Credential credential = credentials.get(i);
			// With mustBeValid, credentials whose certificate is expired or not yet valid are
			// skipped, so a list holding only such certificates always yields false.
			if (mustBeValid && checkExpired(credential, tracker)) {
				continue;
			}

			try {
				validator.validate(signature, credential);
				tracker.add(logger,
						SAMLAuthenticationTracker.Level.DEBUG,
						"Signature validation succeeded with credential {}.",
						i);
				return true;
			} catch (SignatureException e) {
				// just log exception, maybe another credential works
				logger.info("Validation failed with credential {}", i);
			}
		}
		logger.error("Signature validation failed against all credentials");
		return false;
	}

	/**
	 * 
	 * check if Credential has a valid certificate
	 * 
	 * @param credential
	 *            the credential to check
	 * @param tracker
	 * @return true if the credential's certificate is not valid
	 */
	private boolean checkExpired(BasicX509Credential credential,
			SAMLAuthenticationTracker tracker) {
		try {
			// Compares against the current system time, with no clock skew applied.
			credential.getEntityCertificate().checkValidity();
			return false;
		} catch (CertificateExpiredException | CertificateNotYetValidException e) {
			tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING,
					"Certificate is not valid: " + e.getMessage());
			return true;
		}
	}

	/**
	 *
	 * check signature of servlet request. This is intended for requests that dont
	 * have an enveloped inside response/request, but instead has parameters in
	 * request like "Signature" and "SigAlg". We use the
	 * SAML2HTTPRedirectDeflateSignatureSecurityHandler to do so.
	 * 
	 * @param req
	 *            the servlet request
	 * @param adfsIssuerName
	 *            the issuer of the message
	 * @param idpCredentials
	 *            list of credentials to validate against
	 * @param mustBeValid
	 *            whether Certificate needs to be valid as well
	 * @param messageContext
	 *            the messageContext that will be populated to call new
	 *            MessageHandler
	 * @param tracker
	 * @return true if one credential has validated the signature
	 * @throws InvalidMessageException
	 *             if the request is not GET or a required context is missing
	 */
	private boolean checkSignature(HttpServletRequest req,
			String adfsIssuerName, List<BasicX509Credential> idpCredentials,
			boolean mustBeValid,
			MessageContext<SAMLObject> messageContext,
			SAMLAuthenticationTracker tracker)
			throws InvalidMessageException {
		// Only GET is accepted here, the method whose parameters hold Signature and SigAlg.
		if (!req.getMethod().equals("GET")) {
			throw new InvalidMessageException("Expected GET, but was " + req.getMethod(), tracker);
		}

		// Without both parameters, false is returned before any credential is tried, and a null
		// credential list is then never used.
		if (!signatureParametersPresent(req)) {
			return false;
		}
		logger.debug("Response has no enveloped signature but the request has a Signature-parameter, trying with SAML2HTTPRedirectDeflateSignatureSecurityHandler");
		// try all idpCredentials until one works
		for (int i = 0; i < idpCredentials.size(); i++) {
			BasicX509Credential currentCredential = idpCredentials.get(i);
			if (mustBeValid && checkExpired(currentCredential, tracker)) {
				continue;
			}

			// A new handler, resolver and trust engine are built for each credential so that each
			// attempt trusts exactly one key.
			SAML2HTTPRedirectDeflateSignatureSecurityHandler redirectSignatureHandler = new SAML2HTTPRedirectDeflateSignatureSecurityHandler();
			CredentialResolver resolver = new StaticCredentialResolver(
					currentCredential);
			KeyInfoCredentialResolver keyResolver = new StaticKeyInfoCredentialResolver(
					currentCredential);
			ExplicitKeySignatureTrustEngine engine = new ExplicitKeySignatureTrustEngine(
					resolver, keyResolver);
			// Passing true creates the subcontext when it is absent; the same subcontexts are
			// reused on each pass, and their parameters are overwritten for the next credential.
			SecurityParametersContext secCtx = messageContext.getSubcontext(
					SecurityParametersContext.class,
					true);
			if (secCtx == null) {
				throw new InvalidMessageException("SecurityParametersContext is null",
						tracker);
			}

			SignatureValidationParameters validationParams = new SignatureValidationParameters();
			SAMLPeerEntityContext peer = messageContext.getSubcontext(
					SAMLPeerEntityContext.class,
					true);
			if (peer == null) {
				throw new InvalidMessageException("peer is null",
						tracker);
			}
			// The peer entity and role are set from the IdP data rather than taken from the
			// message.
			peer.setEntityId(adfsIssuerName);
			peer.setRole(RoleDescriptor.DEFAULT_ELEMENT_NAME);

			SAMLProtocolContext protocol = messageContext.getSubcontext(
					SAMLProtocolContext.class,
					true);
			if (protocol == null) {
				throw new InvalidMessageException(
						"protocol is null", tracker);
			}
			protocol.setProtocol(SAMLConstants.SAML20P_NS);

			validationParams.setSignatureTrustEngine(engine);
			secCtx.setSignatureValidationParameters(validationParams);
			redirectSignatureHandler.setHttpServletRequest(req);
			try {
				// An initialization failure is only logged; invoke is still attempted and a
				// MessageHandlerException from it moves on to the next credential.
				redirectSignatureHandler.initialize();
			} catch (ComponentInitializationException e) {
				tracker.add(logger,
						SAMLAuthenticationTracker.Level.ERROR,
						"Failed to intizalize SAML2HTTPRedirectDeflateSignatureSecurityHandler for credential {}",
						i, e);
			}
			try {
				// Returns on the first credential that validates; later credentials are not tried.
				redirectSignatureHandler.invoke(messageContext);
				logger.debug("Signature validation succeeded with credential {}",
						i);
				return true;
			} catch (MessageHandlerException e) {
				logger.info(
						"MessageHandler failed for credential {}, maybe another Credential is working: {}",
						i, e.getMessage());
				logger.trace("MessageHandlerExeception", e);
			}
		}
		tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "Could not validate the signature with any of the credentials available");
		return false;
	}

	/**
	 * 
	 * check if servlet request contains signature parameters
	 * 
	 * @param servletRequest
	 *            the servlet request
	 * @return true if both signature parameters are present. False otherwise.
	 */
	private boolean signatureParametersPresent(HttpServletRequest servletRequest) {
		// Both parameters must be present and not blank; either one alone counts as unsigned.
		if ((servletRequest != null) && (servletRequest.getParameter(PARAM_SIGNATURE) != null)
				&& !servletRequest.getParameter(PARAM_SIGNATURE).trim().isEmpty()
				&& (servletRequest.getParameter(PARAM_SIGALG) != null)
				&& !servletRequest.getParameter(PARAM_SIGALG).trim().isEmpty()) {
			return true;
		}
		logger.debug("Parameter {} or {} is null or empty",
				PARAM_SIGNATURE, PARAM_SIGALG);
		return false;
	}
}
