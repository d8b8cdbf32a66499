/*
 * Feeds OpenSAML's reloading metadata resolver from XML held in memory, so every refresh parses
 * identical content. The fixed identifier serves as both the component id and the metadata
 * identifier. getEntityDescriptor reads the backing store, so it finds descriptors only after
 * initialize has run.
 */
package com.priritor.samlwrapper.opensaml3.metadata;

import java.nio.charset.StandardCharsets;
import java.util.List;

import net.shibboleth.utilities.java.support.resolver.ResolverException;

import org.opensaml.saml.metadata.resolver.impl.AbstractReloadingMetadataResolver;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;

public class XMLStringMetadataResolver extends AbstractReloadingMetadataResolver {

    private final String xmlString;
    public final String IDENTIFIER = "XMLString";

    public XMLStringMetadataResolver(String xml) {
        this.xmlString = xml;
        this.setId(IDENTIFIER);
    }

    @Override
    protected String getMetadataIdentifier() {
        return IDENTIFIER;
    }

    @Override
    protected byte[] fetchMetadata() throws ResolverException {
        // Always encodes as UTF-8, whatever encoding the XML declaration names.
        return xmlString.getBytes(StandardCharsets.UTF_8);
    }

    public EntityDescriptor getEntityDescriptor() throws ResolverException {
        List<EntityDescriptor> descriptorList = this.getBackingStore().getOrderedDescriptors();
        if (descriptorList != null && !descriptorList.isEmpty()) {
            return descriptorList.get(0);
        } else {
            throw new ResolverException("no EntityDescriptor found");
        }
    }

}
