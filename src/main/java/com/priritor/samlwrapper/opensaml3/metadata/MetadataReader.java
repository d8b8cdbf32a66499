/*
 * Loads SAML metadata from a URL, a classpath resource or literal XML text, and turns each
 * identity-provider entity in it into an IdPMetadata value. readMetadata picks an OpenSAML batch
 * resolver from the source prefix, initializes it with a fresh parser pool, and passes every
 * EntityDescriptor through readIdpMetadata. It destroys the resolver before returning.
 * readSingleEntityMetadata wraps readMetadata and keeps only the first result, and the overloads
 * without ignoreCertIssues pass false. Entities that are not IdPs, or that fail to read, are
 * logged and skipped rather than failing the batch.
 */
package com.priritor.samlwrapper.opensaml3.metadata;

import com.priritor.samlwrapper.api.IdPMetadata;
import com.priritor.samlwrapper.api.SimpleIdPMetadata;
import com.priritor.samlwrapper.api.exception.MetadataException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;
import net.shibboleth.utilities.java.support.resolver.ResolverException;
import net.shibboleth.utilities.java.support.xml.BasicParserPool;
import net.shibboleth.utilities.java.support.xml.XMLParserException;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.metadata.resolver.impl.AbstractBatchMetadataResolver;
import org.opensaml.saml.metadata.resolver.impl.DOMMetadataResolver;
import org.opensaml.saml.metadata.resolver.impl.FilesystemMetadataResolver;
import org.opensaml.saml.metadata.resolver.impl.HTTPMetadataResolver;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.saml2.metadata.Organization;
import org.opensaml.saml.saml2.metadata.OrganizationName;
import org.opensaml.saml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml.saml2.metadata.SingleSignOnService;
import org.opensaml.security.credential.UsageType;
import org.opensaml.xmlsec.signature.X509Certificate;
import org.opensaml.xmlsec.signature.X509Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataReader {

    private static final Logger logger = LoggerFactory.getLogger(MetadataReader.class);

    /**
     * Reads SAML Metadata from a source, which can be a classpath resource, an HTTP(S) URI
     * or a (very long) String. This Metadata is expected to contain only
     * one single Entity, in all other cases, the first entity found will be returned.
     *
     * @return IdPMetadata
     */
    public IdPMetadata readSingleEntityMetadata(@Nonnull String source) throws MetadataException {
        return readSingleEntityMetadata(source, false);
    }

    /**
     * Reads SAML Metadata from a source, which can be a classpath resource, an HTTP(S) URI
     * or a (very long) String. This Metadata is expected to contain only
     * one single Entity, in all other cases, the first entity found will be returned.
     *
     * @return IdPMetadata
     */
    public IdPMetadata readSingleEntityMetadata(@Nonnull String source, boolean ignoreCertIssues) throws MetadataException {
        Collection<IdPMetadata> metadataCollection = readMetadata(source, ignoreCertIssues);
        // An empty collection covers both metadata with no entities and metadata whose entities
        // were all skipped or failed, so this message does not tell those apart.
        if (metadataCollection.isEmpty()) {
            throw new MetadataException("No IdP found in metadata");
        }
        // Takes the first entity in the order the resolver iterated. With entities A then B, A is
        // returned and the warning names A, not the dropped B.
        IdPMetadata idpMetadata  = metadataCollection.iterator().next();
        if (metadataCollection.size() > 1) {
            logger.warn("Metadata contains more than one IdP, returning the first only: {}", idpMetadata.getEntityId());
        }
        return idpMetadata;
    }

    /**
     * Reads SAML Metadata from a source, which can be a classpath resource, an HTTP(S) URI
     * or a (very long) String. This source might contain one or multiple
     * EntityDescriptor elements, therefore the return value is a Collection of
     * IdPMetadataObjects.
     *
     * @return Collection of IdPMetadata
     */
    @Nonnull
    public Collection<IdPMetadata> readMetadata(@Nonnull String source) throws MetadataException {
        return readMetadata(source, false);
    }

    /**
     * Reads SAML Metadata from a source, which can be a classpath resource, an HTTP(S) URI
     * or a (very long) String. This source might contain one or multiple
     * EntityDescriptor elements, therefore the return value is a Collection of
     * IdPMetadataObjects.
     *
     * @param ignoreCertIssues accept self-signed certificates and any host name when fetching over HTTPS
     * @return Collection of IdPMetadata
     */
    @Nonnull
    public Collection<IdPMetadata> readMetadata(@Nonnull String source, boolean ignoreCertIssues) throws MetadataException {
        try {
            // A new pool is created per call and must be initialized before anything parses. It
            // serves both the resolver and the direct jar-resource parse below.
            BasicParserPool parserPool = new BasicParserPool();
            parserPool.initialize();

            AbstractBatchMetadataResolver metadataResolver;
            if (source.startsWith("http")) {
                CloseableHttpClient client;

                if (ignoreCertIssues) {
                    try {
                        SSLContextBuilder builder = new SSLContextBuilder();
                        // A null keystore keeps the JVM default trust material, and the strategy
                        // additionally accepts single-certificate self-signed chains.
                        builder.loadTrustMaterial(null, new TrustSelfSignedStrategy());
                        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(builder.build(), SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
                        client = HttpClients.custom().setSSLSocketFactory(sslsf).build();
                    } catch (Exception e) {
                        throw new MetadataException("Configuring HTTPClient failed", e);
                    }
                } else {
                    client = HttpClients.createDefault();
                }

                metadataResolver = new HTTPMetadataResolver(client, source);
            } else if (source.startsWith("classpath://")) {
                URL mdURL = MetadataReader.class.getResource(source.replace("classpath:/", ""));
                if (mdURL == null) {
                    throw new MetadataException("Metadata resource not found: " + source);
                }
                // Only a file: URL can be turned into a java.io.File; other protocols take the
                // stream branch.
                if ("file".equals(mdURL.getProtocol())) {
                    File metadataFile;
                    try {
                        metadataFile = new File(mdURL.toURI());
                    } catch (URISyntaxException e) {
                        throw new MetadataException(e);
                    }
                    metadataResolver = new FilesystemMetadataResolver(metadataFile);
                } else {
                    // a resource inside a jar has no file of its own
                    try (InputStream in = mdURL.openStream()) {
                        metadataResolver = new DOMMetadataResolver(parserPool.parse(in).getDocumentElement());
                    } catch (IOException | XMLParserException e) {
                        throw new MetadataException(e);
                    }
                }
            } else {
                // Any other source is taken as the XML text itself, so a path without a recognized
                // prefix is parsed as XML and fails there.
                metadataResolver = new XMLStringMetadataResolver(source);
            }
            // The id and parser pool must be set before initialize, which performs the first load
            // and parse of the metadata.
            metadataResolver.setId("metadataResolver");
            metadataResolver.setParserPool(parserPool);
            try {
                metadataResolver.initialize();

                Collection<IdPMetadata> resultCollection = new ArrayList<>();

                // Each entity is read on its own. A MetadataException from one entity is logged,
                // and a null non-IdP result is dropped, so the remaining entities still reach the
                // collection.
                metadataResolver.iterator().forEachRemaining(entityDescriptor -> {
                    try {
                        IdPMetadata currentMetadata = readIdpMetadata(entityDescriptor);
                        if (currentMetadata != null) {
                            resultCollection.add(currentMetadata);
                        }
                    } catch (MetadataException e) {
                        logger.error("Reading Metadata failed for one entityDescriptor", e);
                    }
                });

                return resultCollection;
            } finally {
                // Runs after the result is built or after any exception. The returned values were
                // gathered into strings and collections before destroy runs.
                metadataResolver.destroy();
            }
        } catch (ComponentInitializationException | ResolverException e) {
            throw new MetadataException("Reading metadata failed", e);
        }
    }

    @Nullable
    private IdPMetadata readIdpMetadata(@Nonnull EntityDescriptor entityDescriptor) throws MetadataException {
        String entityId = entityDescriptor.getEntityID();
        // A missing or blank entity ID fails only this entity, because readMetadata logs it and
        // moves on.
        if (entityId == null || entityId.trim().isEmpty()) {
            throw new MetadataException("Found no IdP Entity Id in the provided Metadata");
        }

        // IdP descriptor; entities without one are skipped
        IDPSSODescriptor idpSSODescriptor = entityDescriptor.getIDPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol");
        if (idpSSODescriptor == null) {
            logger.warn("{} seems to be no IdP", entityId);
            return null;
        }

        // Get Organization Names
        Map<String, String> organizationNames = new HashMap<>();
        Organization organization = entityDescriptor.getOrganization();
        if (organization != null) {
            List<OrganizationName> names = organization.getOrganizationNames();
            if (names != null) {
                // Names are keyed by xml:lang, so a later name with the same language replaces an
                // earlier one. A name without a language goes under the null key, which HashMap
                // permits.
                names.forEach(organizationName -> organizationNames.put(organizationName.getXMLLang(), organizationName.getValue()));
            }
        }

        // Single Sign On URLs
        String ssoPOSTUrl = null;
        String ssoRedirectUrl = null;
        // When several services share a binding, the last one listed wins.
        for (SingleSignOnService sso : idpSSODescriptor.getSingleSignOnServices()) {
            if (sso.getBinding().equals(SAMLConstants.SAML2_POST_BINDING_URI)) {
                ssoPOSTUrl = sso.getLocation();
            }
            if (sso.getBinding().equals(SAMLConstants.SAML2_REDIRECT_BINDING_URI)) {
                ssoRedirectUrl = sso.getLocation();
            }
        }
        // Either binding alone is enough; the missing one stays null in the result.
        if (ssoPOSTUrl == null && ssoRedirectUrl == null) {
            throw new MetadataException("No SSO POST or REDIRECT binding URL found in Metadata");
        }

        // Single Logout URLs
        String singleLogoutPOSTUrl = null, singleLogoutPOSTResponseUrl = null;
        String singleLogoutRedirectUrl = null, singleLogoutRedirectResponseUrl = null;
        // Logout endpoints are optional. An absent binding leaves both its URLs null, and a
        // service without ResponseLocation yields a null response URL.
        for (SingleLogoutService slo : idpSSODescriptor.getSingleLogoutServices()) {
            if (slo.getBinding().equals(SAMLConstants.SAML2_POST_BINDING_URI)) {
                singleLogoutPOSTUrl = slo.getLocation();
                singleLogoutPOSTResponseUrl = slo.getResponseLocation();
            }
            if (slo.getBinding().equals(SAMLConstants.SAML2_REDIRECT_BINDING_URI)) {
                singleLogoutRedirectUrl = slo.getLocation();
                singleLogoutRedirectResponseUrl = slo.getResponseLocation();
            }
        }

        // Certificates
        List<String> idpSigningCertificates = new ArrayList<>();
        for (KeyDescriptor keyDescriptor : idpSSODescriptor.getKeyDescriptors()) {
            // Keeps descriptors marked for signing and those without a use attribute, since only
            // ENCRYPTION is excluded. The stored values are the base64 certificate text as written
            // in the metadata.
            if (keyDescriptor.getUse() != UsageType.ENCRYPTION) {
                for (X509Data x509data : keyDescriptor.getKeyInfo().getX509Datas()) {
                    for (X509Certificate x509cert : x509data.getX509Certificates()) {
                        idpSigningCertificates.add(x509cert.getValue());
                    }
                }
            }
        }

        // Attributes
        Map<String, String> attributes = new HashMap<>();
        for (Attribute attribute : idpSSODescriptor.getAttributes()) {
            String friendlyName = attribute.getFriendlyName();
            String name = attribute.getName();
            // Maps a display key to the attribute name. Name=mail with FriendlyName=Email gives
            // Email→mail, while a blank FriendlyName gives mail→mail. A repeated key keeps the
            // last attribute.
            if (friendlyName == null || friendlyName.trim().isEmpty()) {
                friendlyName = name;
            }
            attributes.put(friendlyName, name);
        }

        return new SimpleIdPMetadata(entityId, ssoPOSTUrl, ssoRedirectUrl, singleLogoutPOSTUrl, singleLogoutPOSTResponseUrl,
                singleLogoutRedirectUrl, singleLogoutRedirectResponseUrl, idpSigningCertificates, attributes, organizationNames);
    }

}
