/*
 * Turns one IdP configuration and a certificate reader into a set of final fields that callers
 * then read only through getters. The constructor copies each setting, fills in defaults for the
 * NameID format and the relay-state parameter name, and turns every configured PEM certificate
 * into an OpenSAML X.509 credential. The credential list also decides whether signature checks are
 * skipped. If any certificate fails to parse, the constructor throws a configuration exception, so
 * no partly built instance is ever returned.
 */
package com.priritor.samlwrapper.opensaml3;

import com.priritor.samlwrapper.api.SAMLWrapper.Binding;
import com.priritor.samlwrapper.api.SAMLWrapper.NameIdFormat;
import com.priritor.samlwrapper.api.SAMLWrapper.ProtocolBindingOfResponse;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration.AuthnContextComparisonType;
import com.priritor.samlwrapper.api.exception.SAMLWrapperConfigurationException;

import com.priritor.samlwrapper.api.CertUtil;
import com.priritor.samlwrapper.api.exception.CertUtilException;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.opensaml.security.credential.CredentialSupport;
import org.opensaml.security.x509.BasicX509Credential;

/**
 * Information about a configured IdP combined in an object
 */
public class IdpSpecificData {

	/**
	 * Holds one credential per configured PEM, in configuration order. An empty list makes
	 * isSkipSignatureCheck return true. The getter hands out this same list, so anything a caller
	 * adds or removes changes that result.
	 */
	private final List<BasicX509Credential> credentials = new ArrayList<>();
	private final int id;
	private final int weight;
	private final String name;
	private final String postBindingURL;
	private final String postBindingLogoutURL;
	private final String postBindingLogoutResponseURL;
	private final String redirectBindingURL;
	private final String redirectBindingLogoutURL;
	private final String redirectBindingLogoutResponseURL;
	private final String entityId;
	private final boolean signRequests;
	private final boolean enableSingleLogout;
	private final Binding selectedLoginBinding;
	private final Binding selectedLogoutBinding;
	private final ProtocolBindingOfResponse protocolBindingOfResponse;
	private final String relayStateParameterName;
	private final NameIdFormat nameIdFormatInRequest;
	private final boolean acceptUnsignedLogoutResponse;
	private final boolean acceptUnsignedLogoutRequest;
	private final boolean acceptLogoutRequestWithoutSessionIndex;
	private final boolean useUrlFromRequest;
	private final boolean sendLogoutResponseForLogoutRequest;
	private final boolean checkCertificateValidity;
	private final AuthnContextComparisonType authnContextComparisonType;
	/**
	 * Copied from the configuration. When both this list and authnContextDeclRefs are empty,
	 * createAuthenticationRequest adds no RequestedAuthnContext element.
	 */
	private final List<String> authnContextClassRefs = new ArrayList<>();
	private final List<String> authnContextDeclRefs = new ArrayList<>();

	/**
	 * config and certUtil must not be null. getCertificatePEMs, getAuthnContextClassRefs and
	 * getAuthnContextDeclRefs must not return null either, because iterating over or calling
	 * addAll with a null collection throws NullPointerException.
	 */
	public IdpSpecificData(final SAMLWrapperIdpConfiguration config, final CertUtil certUtil) throws SAMLWrapperConfigurationException {

		this.id = config.getId();
		this.weight = config.getWeight();
		this.name = config.getName();
		this.postBindingURL = config.getPostBindingURL();
		this.postBindingLogoutURL = config.getPostBindingLogoutURL();
		this.postBindingLogoutResponseURL = config.getPostBindingLogoutResponseURL();
		this.redirectBindingURL = config.getRedirectBindingURL();
		this.redirectBindingLogoutURL = config.getRedirectBindingLogoutURL();
		this.redirectBindingLogoutResponseURL = config.getRedirectBindingLogoutResponseURL();
		this.entityId = config.getEntityId();
		this.signRequests = config.isSignRequests();
		this.enableSingleLogout = config.isEnableSingleLogout();
		this.selectedLoginBinding = config.getSelectedLoginBinding();
		this.selectedLogoutBinding = config.getSelectedLogoutBinding();
		this.protocolBindingOfResponse = config.getProtocolBindingOfResponse();
		// A null format is stored as NONE, so getNameIdFormatInRequest never returns null. Later
		// code can then compare against NONE, and switch on the value, without a null check.
		this.nameIdFormatInRequest = config.getNameIdFormatInRequest() == null ? NameIdFormat.NONE : config.getNameIdFormatInRequest();
		this.acceptUnsignedLogoutResponse = config.isAcceptUnsignedLogoutResponse();
		this.acceptUnsignedLogoutRequest = config.isAcceptUnsignedLogoutRequest();
		this.acceptLogoutRequestWithoutSessionIndex = config.isAcceptLogoutRequestWithoutSessionIndex();
		this.useUrlFromRequest = config.isUseUrlFromRequest();
		this.sendLogoutResponseForLogoutRequest = config.isSendLogoutResponseAfterLogoutRequest();
		this.checkCertificateValidity = config.isCheckCertificateValidity();

		// A null or empty configured name falls back to the default. For example, "" becomes
		// "RelayState" and "state" stays "state". A name made only of spaces is not empty, so it
		// is kept as it is.
		if (config.getRelayStateParameterName() == null || config.getRelayStateParameterName().isEmpty()) {
			this.relayStateParameterName = "RelayState";
		} else {
			this.relayStateParameterName = config.getRelayStateParameterName();
		}

		// The first PEM that certUtil cannot read ends the loop. Credentials added before it are
		// discarded, because the constructor then throws.
		try {

			for (final String certificatePEM : config.getCertificatePEMs()) {
				final X509Certificate cert = certUtil.readCertificate(certificatePEM);
				// The second argument is the private key, and it is null here. Each credential
				// therefore holds only the certificate, which is enough to verify the IdP's
				// signatures.
				this.credentials.add(CredentialSupport.getSimpleCredential(cert, null));
			}

		} catch (final CertUtilException e) {
			// Wraps the certificate error as the cause, so the caller sees one exception type for
			// every configuration failure.
			throw new SAMLWrapperConfigurationException(e, null);
		}

		// Copies the entries into this object's own lists. Later changes to the lists held by the
		// configuration are not reflected here.
		this.authnContextClassRefs.addAll(config.getAuthnContextClassRefs());
		this.authnContextDeclRefs.addAll(config.getAuthnContextDeclRefs());
		this.authnContextComparisonType = config.getAuthnContextComparisonType();
	}

	/**
	 * Returns the internal list itself, not a copy.
	 */
	public List<BasicX509Credential> getCredentials() {
		return credentials;
	}

	public int getId() {
		return id;
	}

	public int getWeight() {
		return weight;
	}

	public String getName() {
		return name;
	}

	public String getPostBindingURL() {
		return postBindingURL;
	}

	public String getPostBindingLogoutURL() {
		return postBindingLogoutURL;
	}

	public String getPOSTBindingLogoutResponseURL() {
		return postBindingLogoutResponseURL;
	}

	public String getRedirectBindingURL() {
		return redirectBindingURL;
	}

	public String getRedirectBindingLogoutURL() {
		return redirectBindingLogoutURL;
	}

	public String getRedirectBindingLogoutResponseURL() {
		return redirectBindingLogoutResponseURL;
	}

	public String getEntityId() {
		return entityId;
	}

	/**
	 * Derived from the credentials rather than from a stored flag. Zero configured PEMs gives
	 * true; one or more gives false.
	 */
	public boolean isSkipSignatureCheck() {
		return credentials.isEmpty();
	}

	public boolean isSignRequests() {
		return signRequests;
	}

	public boolean isEnableSingleLogout() {
		return enableSingleLogout;
	}

	public Binding getSelectedLoginBinding() {
		return selectedLoginBinding;
	}

	public Binding getSelectedLogoutBinding() {
		return selectedLogoutBinding;
	}

	public String getRelayStateParameterName() {
		return relayStateParameterName;
	}

	public NameIdFormat getNameIdFormatInRequest() {
		return nameIdFormatInRequest;
	}

	public boolean isAcceptUnsignedLogoutResponse() {
		return acceptUnsignedLogoutResponse;
	}

	public boolean isAcceptUnsignedLogoutRequest() {
		return acceptUnsignedLogoutRequest;
	}

	public boolean isAcceptLogoutRequestWithoutSessionIndex() {
		return acceptLogoutRequestWithoutSessionIndex;
	}

	public boolean isUseUrlFromRequest() {
		return useUrlFromRequest;
	}

	public boolean isSendLogoutResponseForLogoutRequest() {
		return sendLogoutResponseForLogoutRequest;
	}

	public AuthnContextComparisonType getAuthnContextComparisonType() {
		return authnContextComparisonType;
	}

	public List<String> getAuthnContextClassRefs() {
		return authnContextClassRefs;
	}

	public List<String> getAuthnContextDeclRefs() {
		return authnContextDeclRefs;
	}

	public ProtocolBindingOfResponse getProtocolBindingOfResponse() {
		return protocolBindingOfResponse;
	}

	public boolean isCheckCertificateValidity() {
		return checkCertificateValidity;
	}

}
