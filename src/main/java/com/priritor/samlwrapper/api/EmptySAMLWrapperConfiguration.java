/*
 * Answers every configuration question with null, false, zero or an empty value, so a wrapper
 * holding it has no SP certificate, no endpoints and no IdPs. ExampleHost borrows only its
 * metadata information.
 */
package com.priritor.samlwrapper.api;

import com.priritor.samlwrapper.api.metadata.MetadataInformation;
import com.priritor.samlwrapper.api.metadata.Organization;

import java.util.Collection;
import java.util.Collections;

/**
 * The configuration before one is given: nothing set.
 */
public class EmptySAMLWrapperConfiguration implements SAMLWrapperConfiguration {

    @Override
    public String getCertificatePEM() {
        return null;
    }

    @Override
    public String getPrivateKeyPEM() {
        return null;
    }

    @Override
    public String getEntityId() {
        return null;
    }

    @Override
    public String getPostBindingURL() {
        return null;
    }

    @Override
    public String getRedirectBindingURL() {
        return null;
    }

    @Override
    public Collection<SAMLWrapperIdpConfiguration> getIdPConfigurations() {
        // An empty, immutable list: no IdP is configured.
        return Collections.emptyList();
    }

    @Override
    public int getClockSkew() {
        // Zero seconds: no clock skew is allowed.
        return 0;
    }

    @Override
    public boolean isEnforceResponseValidityDates() {
        return false;
    }

    @Override
    public boolean isEnforceResponseIDUniqueness() {
        return false;
    }

    @Override
    public MetadataInformation getMetadataInformation() {
        // Builds a new object on each call, rather than returning null: an Organization with three
        // empty lists, plus an empty list beside it.
        return new MetadataInformation(new Organization(Collections.emptyList(), Collections.emptyList(), Collections.emptyList()),
                Collections.emptyList());
    }

    @Override
    public boolean isIncludeLogoutUrlInMetadata() {
        return false;
    }

    @Override
    public boolean isIncludeSigningCertificateInMetadata() {
        return false;
    }

    @Override
    public boolean isIncludeEncryptionCertificateInMetadata() {
        return false;
    }
}
