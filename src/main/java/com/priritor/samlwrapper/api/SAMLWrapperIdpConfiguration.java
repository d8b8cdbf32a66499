package com.priritor.samlwrapper.api;

import com.priritor.samlwrapper.api.SAMLWrapper.Binding;
import com.priritor.samlwrapper.api.SAMLWrapper.NameIdFormat;
import com.priritor.samlwrapper.api.SAMLWrapper.ProtocolBindingOfResponse;

import java.util.Collection;
import java.util.List;

/**
 * The configuration of one identity provider, handed in by the caller.
 */
public interface SAMLWrapperIdpConfiguration {

    enum AuthnContextComparisonType { exact, minimum, maximum, better }

    /**
     * The example host uses 1 for its single IdP.
     */
    int getId();

    /**
     * The IdP with the lowest weight is used when a login names none.
     */
    int getWeight();

    String getName();

    String getEntityId();

    /**
     * Each IdP endpoint URL may be null; the example host passes on the metadata's null for a
     * missing endpoint.
     */
    String getPostBindingURL();

    String getPostBindingLogoutURL();

    String getPostBindingLogoutResponseURL();

    String getRedirectBindingURL();

    String getRedirectBindingLogoutURL();

    String getRedirectBindingLogoutResponseURL();

    /**
     * @return the IdP's signing certificates as PEM; none means that signatures are not checked
     */
    Collection<String> getCertificatePEMs();

    boolean isSignRequests();

    /**
     * The example host turns this on only when the IdP has an SLO URL.
     */
    boolean isEnableSingleLogout();

    Binding getSelectedLoginBinding();

    Binding getSelectedLogoutBinding();

    ProtocolBindingOfResponse getProtocolBindingOfResponse();

    NameIdFormat getNameIdFormatInRequest();

    /**
     * @return the name of the relay state parameter; null or empty means "RelayState"
     */
    String getRelayStateParameterName();

    boolean isAcceptUnsignedLogoutResponse();

    boolean isAcceptUnsignedLogoutRequest();

    boolean isAcceptLogoutRequestWithoutSessionIndex();

    /**
     * @return true when the consumer URL that the caller gives with a login is sent instead of the configured one
     */
    boolean isUseUrlFromRequest();

    boolean isSendLogoutResponseAfterLogoutRequest();

    boolean isCheckCertificateValidity();

    /**
     * Null is allowed; the example host returns null together with empty reference lists.
     */
    AuthnContextComparisonType getAuthnContextComparisonType();

    List<String> getAuthnContextClassRefs();

    List<String> getAuthnContextDeclRefs();
}
