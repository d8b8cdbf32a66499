package com.priritor.samlwrapper.api;

import com.priritor.samlwrapper.api.metadata.MetadataInformation;

import java.util.Collection;

/**
 * The service provider's configuration, handed in by the caller.
 */
public interface SAMLWrapperConfiguration {

    /**
     * The SP's own certificate and private key as PEM text; the empty configuration returns null
     * for both.
     */
    String getCertificatePEM();

    String getPrivateKeyPEM();

    String getEntityId();

    /**
     * The SP's assertion consumer URL for the POST binding.
     */
    String getPostBindingURL();

    /**
     * The SP's assertion consumer URL for the Redirect binding.
     */
    String getRedirectBindingURL();

    Collection<SAMLWrapperIdpConfiguration> getIdPConfigurations();

    /**
     * @return the allowed clock skew in seconds
     */
    int getClockSkew();

    boolean isEnforceResponseValidityDates();

    boolean isEnforceResponseIDUniqueness();

    MetadataInformation getMetadataInformation();

    boolean isIncludeLogoutUrlInMetadata();

    boolean isIncludeSigningCertificateInMetadata();

    boolean isIncludeEncryptionCertificateInMetadata();
}
