/*
 * Holds the values read from an IdP's metadata. Each field is set once by the constructor, and
 * each getter returns it unchanged, with no copying of the list or maps.
 */
package com.priritor.samlwrapper.api;

import java.util.List;
import java.util.Map;

/**
 * ExampleHost's IdpFromMetadata tests these URLs for null to choose bindings and to turn on single
 * logout, so null marks an endpoint the metadata does not name.
 */
public class SimpleIdPMetadata implements IdPMetadata {

    private final String entityId;
    private final String ssoPostUrl;
    private final String ssoRedirectUrl;
    private final String sloPostUrl;
    private final String sloPostResponseUrl;
    private final String sloRedirectUrl;
    private final String sloRedirectResponseUrl;
    /**
     * Per IdPMetadata, the Base64 text of each signing certificate.
     */
    private final List<String> signingCertificates;
    /**
     * Attribute names keyed by friendly name; organizationNames is keyed by language.
     */
    private final Map<String, String> attributes;
    private final Map<String, String> organizationNames;

    /**
     * Six URL strings follow the entity ID in the order SSO POST, SSO Redirect, SLO POST, SLO POST
     * response, SLO Redirect, SLO Redirect response. Since all are Strings, swapping two still
     * compiles.
     */
    public SimpleIdPMetadata(String entityId, String ssoPostUrl, String ssoRedirectUrl, String sloPostUrl, String sloPostResponseUrl,
            String sloRedirectUrl, String sloRedirectResponseUrl, List<String> signingCertificates, Map<String, String> attributes,
            Map<String, String> organizationNames) {
        this.entityId = entityId;
        this.ssoPostUrl = ssoPostUrl;
        this.ssoRedirectUrl = ssoRedirectUrl;
        this.sloPostUrl = sloPostUrl;
        this.sloPostResponseUrl = sloPostResponseUrl;
        this.sloRedirectUrl = sloRedirectUrl;
        this.sloRedirectResponseUrl = sloRedirectResponseUrl;
        this.signingCertificates = signingCertificates;
        this.attributes = attributes;
        this.organizationNames = organizationNames;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public String getSsoPostUrl() {
        return ssoPostUrl;
    }

    @Override
    public String getSsoRedirectUrl() {
        return ssoRedirectUrl;
    }

    @Override
    public String getSloPostUrl() {
        return sloPostUrl;
    }

    @Override
    public String getSloPostResponseUrl() {
        return sloPostResponseUrl;
    }

    @Override
    public String getSloRedirectUrl() {
        return sloRedirectUrl;
    }

    @Override
    public String getSloRedirectResponseUrl() {
        return sloRedirectResponseUrl;
    }

    @Override
    public List<String> getSigningCertificates() {
        return signingCertificates;
    }

    @Override
    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public Map<String, String> getOrganizationNames() {
        return organizationNames;
    }
}
