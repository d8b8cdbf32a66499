package com.priritor.samlwrapper.api;

import java.util.List;
import java.util.Map;

/**
 * What an IdP's metadata says, for filling an IdP configuration.
 */
public interface IdPMetadata {

    String getEntityId();

    String getSsoPostUrl();

    String getSsoRedirectUrl();

    /**
     * The SLO URLs may be null; the example host takes two nulls as an IdP without single logout.
     */
    String getSloPostUrl();

    String getSloPostResponseUrl();

    String getSloRedirectUrl();

    String getSloRedirectResponseUrl();

    /**
     * @return the Base64 text of each signing certificate
     */
    List<String> getSigningCertificates();

    /**
     * @return the attribute names by their friendly names
     */
    Map<String, String> getAttributes();

    /**
     * @return the organization's names by language
     */
    Map<String, String> getOrganizationNames();
}
