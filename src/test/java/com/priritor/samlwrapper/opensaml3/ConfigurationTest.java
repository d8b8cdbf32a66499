/*
 * Checks configuration and certificate helpers against TestSupport fixtures. configure succeeds
 * with a key and one IdP, but fails without a key or with an unreadable IdP certificate. A created
 * certificate and key read back equal, PEM text is accepted with surrounding whitespace or without
 * its armor lines, and check reports whether a certificate and key belong together.
 */
package com.priritor.samlwrapper.opensaml3;

import static com.priritor.samlwrapper.opensaml3.TestSupport.*;
import static org.junit.Assert.*;

import com.priritor.samlwrapper.api.CertificateAndKey;
import com.priritor.samlwrapper.api.CertificateCheckResult;
import com.priritor.samlwrapper.api.exception.SAMLWrapperConfigurationException;

import java.util.Collections;

import org.junit.Test;

public class ConfigurationTest {

    @Test
    public void configureTakesCertificateKeyAndIdps() throws Exception {
        SAMLWrapperImpl wrapper = new SAMLWrapperImpl();
        SpConfig config = new SpConfig();
        config.idps.add(new IdpConfig());
        wrapper.configure(config, new Trackers());
        assertNotNull(wrapper.getResponseReader());

        // Same wrapper and config are reused with only the key removed, so the failure can come
        // from that alone.
        config.privateKeyPEM = null;
        try {
            wrapper.configure(config, new Trackers());
            fail();
        } catch (SAMLWrapperConfigurationException expected) {
        }

        // Key restored, so the second failure comes from the added IdP, whose certificate text is
        // not a readable certificate.
        config.privateKeyPEM = SP_KEY.getPrivateKeyPEM();
        IdpConfig unreadable = new IdpConfig();
        unreadable.certificatePEMs = Collections.singletonList("AAAA");
        config.idps.add(unreadable);
        try {
            wrapper.configure(config, new Trackers());
            fail();
        } catch (SAMLWrapperConfigurationException expected) {
        }
    }

    @Test
    public void createdCertificateAndKeyReadBack() throws Exception {
        CertificateAndKey created = certUtil.createCertificate("CN=test");

        assertEquals(created.getCertificate(), certUtil.readCertificate(created.getCertificatePEM()));
        assertEquals(created.getPrivateKey(), certUtil.readPrivateKey(created.getPrivateKeyPEM(), null));
        assertEquals("CN=test", created.getCertificate().getSubjectX500Principal().getName());
    }

    @Test
    public void readCertificateNormalizesThePem() throws Exception {
        String pem = SP_KEY.getCertificatePEM();
        // Leading newline and spaces and trailing blank lines must not change the certificate
        // read.
        assertEquals(SP_KEY.getCertificate(), certUtil.readCertificate("\n  " + pem + "  \n\n"));
        // Body only, with the BEGIN and END lines removed, must still read to the same
        // certificate.
        String body = pem.replace("-----BEGIN CERTIFICATE-----", "").replace("-----END CERTIFICATE-----", "").trim();
        assertEquals(SP_KEY.getCertificate(), certUtil.readCertificate(body));
    }

    @Test
    public void checkTellsWhetherCertificateAndKeyMatch() {
        CertificateCheckResult valid = certUtil.check(SP_KEY.getCertificatePEM(), SP_KEY.getPrivateKeyPEM());
        assertTrue(valid.isCertificateSet());
        assertTrue(valid.isPrivateKeySet());
        assertTrue(valid.isValid());
        assertTrue(valid.getReadable().contains("CN=sp"));

        // SP certificate with the IdP key: both are readable, yet the pair is invalid, with this
        // exact message.
        CertificateCheckResult mismatch = certUtil.check(SP_KEY.getCertificatePEM(), IDP_KEY.getPrivateKeyPEM());
        assertFalse(mismatch.isValid());
        assertEquals("Certificate and key do not match", mismatch.getMessage());

        // A blank certificate counts as not set, which alone makes the result invalid.
        CertificateCheckResult none = certUtil.check(" ", SP_KEY.getPrivateKeyPEM());
        assertFalse(none.isCertificateSet());
        assertFalse(none.isValid());
    }
}
