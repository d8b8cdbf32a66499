package com.priritor.samlwrapper.opensaml3;

import static com.priritor.samlwrapper.opensaml3.TestSupport.*;
import static org.junit.Assert.*;

import com.priritor.samlwrapper.api.IdPMetadata;
import com.priritor.samlwrapper.api.exception.MetadataException;
import com.priritor.samlwrapper.api.metadata.Contact;
import com.priritor.samlwrapper.api.metadata.MetadataInformation;
import com.priritor.samlwrapper.api.metadata.Organization;
import com.priritor.samlwrapper.api.metadata.StringWithLang;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Collectors;

import org.junit.Test;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.saml2.metadata.SPSSODescriptor;
import org.opensaml.security.credential.UsageType;

public class MetadataTest {

    private final SAMLWrapperImpl wrapper = new SAMLWrapperImpl();

    /**
     * Encodes the XML as UTF-8 before OpenSAML parses it.
     */
    private static EntityDescriptor parse(String xml) throws Exception {
        return TestSupport.parse(xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void spMetadataDescribesTheConfiguredSp() throws Exception {
        SpConfig config = new SpConfig();
        List<StringWithLang> names = Collections.singletonList(new StringWithLang("Example Org", "en"));
        // One organization whose name and display name share a list, with one URL and one
        // technical contact, so each metadata part can be found at index 0.
        config.metadataInformation = new MetadataInformation(new Organization(names, names, Collections.singletonList(new StringWithLang("https://example.org", "en"))),
                Collections.singletonList(new Contact(Contact.Type.technical, "Ada", "Lovelace", "Example Org", Collections.singletonList("ada@example.org"),
                        Collections.singletonList("+49 1234"))));
        wrapper.configure(config, new Trackers());

        // With all four flags true the metadata lists both assertion consumer bindings, two logout
        // services and a signing and an encryption key.
        EntityDescriptor metadata = parse(wrapper.createMetadata("https://sp.example/saml", SP_ENTITY, true, true, true, true));

        assertEquals(SP_ENTITY, metadata.getEntityID());
        SPSSODescriptor sp = metadata.getSPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol");
        // Assertion consumer services come in this order, POST before Redirect, and the first one
        // uses the given location.
        assertEquals(Arrays.asList("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect"),
                sp.getAssertionConsumerServices().stream().map(acs -> acs.getBinding()).collect(Collectors.toList()));
        assertEquals("https://sp.example/saml", sp.getAssertionConsumerServices().get(0).getLocation());
        assertEquals(2, sp.getSingleLogoutServices().size());
        assertEquals(Arrays.asList(UsageType.SIGNING, UsageType.ENCRYPTION), sp.getKeyDescriptors().stream().map(KeyDescriptor::getUse).collect(Collectors.toList()));
        // Whitespace is stripped from the certificate text in the metadata before comparing, since
        // the encoded form may be wrapped over lines.
        String spCertificate = Base64.getEncoder().encodeToString(SP_KEY.getCertificate().getEncoded());
        for (KeyDescriptor key : sp.getKeyDescriptors()) {
            assertEquals(spCertificate, key.getKeyInfo().getX509Datas().get(0).getX509Certificates().get(0).getValue().replaceAll("\\s", ""));
        }
        assertEquals("Example Org", metadata.getOrganization().getOrganizationNames().get(0).getValue());
        assertEquals("https://example.org", metadata.getOrganization().getURLs().get(0).getValue());
        assertEquals("Lovelace", metadata.getContactPersons().get(0).getSurName().getName());
        assertEquals("ada@example.org", metadata.getContactPersons().get(0).getEmailAddresses().get(0).getAddress());

        // With all flags false only one assertion consumer service remains, and there are no
        // logout services and no keys.
        EntityDescriptor redirectOnly = parse(wrapper.createMetadata("https://sp.example/saml", SP_ENTITY, false, false, false, false));
        SPSSODescriptor redirectSp = redirectOnly.getSPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol");
        assertEquals(1, redirectSp.getAssertionConsumerServices().size());
        assertTrue(redirectSp.getSingleLogoutServices().isEmpty());
        assertTrue(redirectSp.getKeyDescriptors().isEmpty());
    }

    @Test
    public void spMetadataBeforeConfigureHasNoKeys() throws Exception {
        // A wrapper that was never configured has no keys to publish even with flags set, and no
        // organization.
        EntityDescriptor metadata = parse(new SAMLWrapperImpl().createMetadata("https://sp.example/saml", SP_ENTITY, true, true, false, true));
        assertEquals(SP_ENTITY, metadata.getEntityID());
        assertTrue(metadata.getSPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol").getKeyDescriptors().isEmpty());
        assertNull(metadata.getOrganization());
    }

    /**
     * The "\\A" delimiter makes next() return the whole resource as one token.
     */
    private static String metadataXml() {
        InputStream in = MetadataTest.class.getResourceAsStream("/metadata.xml");
        try (Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }

    @Test
    public void idpMetadataIsReadFromXml() throws Exception {
        // Reads idp1, the first IdP entity in the resource; it has no POST logout response URL,
        // and its signing certificates keep their metadata order.
        IdPMetadata idp = wrapper.readIdPMetadata(metadataXml(), false);

        assertEquals("https://idp1.example/idp", idp.getEntityId());
        assertEquals("https://idp1.example/sso/post", idp.getSsoPostUrl());
        assertEquals("https://idp1.example/sso/redirect", idp.getSsoRedirectUrl());
        assertEquals("https://idp1.example/slo/post", idp.getSloPostUrl());
        assertNull(idp.getSloPostResponseUrl());
        assertEquals("https://idp1.example/slo/redirect", idp.getSloRedirectUrl());
        assertEquals("https://idp1.example/slo/redirect/response", idp.getSloRedirectResponseUrl());
        assertEquals(Arrays.asList("c2lnbmluZw==", "Ym90aA=="), idp.getSigningCertificates());
        assertEquals("IdP One", idp.getOrganizationNames().get("en"));
    }

    private static List<String> entityIds(Collection<IdPMetadata> idps) {
        return idps.stream().map(IdPMetadata::getEntityId).collect(Collectors.toList());
    }

    @Test
    public void idpMetadataIsReadFromEverySource() throws Exception {
        List<String> expected = Arrays.asList("https://idp1.example/idp", "https://idp2.example/idp");
        // The same two entity IDs, in the same order, must come out of XML text, a classpath name
        // and an HTTP URL.
        assertEquals(expected, entityIds(wrapper.readMultipleIdPMetadata(metadataXml(), false)));
        assertEquals(expected, entityIds(wrapper.readMultipleIdPMetadata("classpath://metadata.xml", false)));

        // Port 0 lets the system pick a free port on the loopback address; the URL below reads the
        // chosen port back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/metadata.xml", exchange -> {
            byte[] body = metadataXml().getBytes(StandardCharsets.UTF_8);
            // Served with the SAML metadata media type and the exact body length.
            exchange.getResponseHeaders().add("Content-Type", "application/samlmetadata+xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/metadata.xml";
            assertEquals(expected, entityIds(wrapper.readMultipleIdPMetadata(url, false)));
        } finally {
            // Stopping in finally ends the server even when the assertion fails.
            server.stop(0);
        }
    }

    @Test(expected = MetadataException.class)
    public void metadataWithoutIdpIsRejected() throws Exception {
        // (?s) lets .*? run across line breaks, and the lazy match removes each IdP entity on its
        // own, leaving XML with no IdP in it.
        String spOnly = metadataXml().replaceAll("(?s)<md:EntityDescriptor entityID=\"https://idp.*?</md:EntityDescriptor>", "");
        wrapper.readIdPMetadata(spOnly, false);
    }

    @Test(expected = MetadataException.class)
    public void missingClasspathResourceIsRejected() throws Exception {
        wrapper.readIdPMetadata("classpath://missing.xml", false);
    }
}
