/*
 * Builds a SAML 2.0 service-provider metadata document and returns it as an XML string. The inputs
 * are the SP entity ID, one consumer URL, and the organization and contact details held in the
 * configuration. The constructor stores the configuration, credential and certificate, and
 * createMetadata reads them on every call. It builds an OpenSAML EntityDescriptor tree with a
 * single SPSSODescriptor and serializes it through SAMLHelper. Each include flag is ORed with the
 * matching configuration switch, so a false argument cannot turn off a section that the
 * configuration enables.
 */
package com.priritor.samlwrapper.opensaml3.metadata;

import com.priritor.samlwrapper.api.SAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.exception.MetadataException;
import com.priritor.samlwrapper.api.metadata.Contact;
import com.priritor.samlwrapper.api.metadata.MetadataInformation;
import com.priritor.samlwrapper.api.metadata.StringWithLang;
import com.priritor.samlwrapper.opensaml3.SAMLHelper;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml.saml2.metadata.Company;
import org.opensaml.saml.saml2.metadata.ContactPerson;
import org.opensaml.saml.saml2.metadata.ContactPersonTypeEnumeration;
import org.opensaml.saml.saml2.metadata.EmailAddress;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.GivenName;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.saml2.metadata.NameIDFormat;
import org.opensaml.saml.saml2.metadata.Organization;
import org.opensaml.saml.saml2.metadata.OrganizationDisplayName;
import org.opensaml.saml.saml2.metadata.OrganizationName;
import org.opensaml.saml.saml2.metadata.OrganizationURL;
import org.opensaml.saml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml.saml2.metadata.SurName;
import org.opensaml.saml.saml2.metadata.TelephoneNumber;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.credential.UsageType;
import org.opensaml.xmlsec.keyinfo.KeyInfoSupport;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataCreator {

    private static final Logger logger = LoggerFactory.getLogger(MetadataCreator.class);
    private final SAMLWrapperConfiguration config;
    /**
     * Used only as a presence check: a null credential suppresses both key descriptors, while the
     * certificate field supplies their content.
     */
    private final Credential credential;
    private final X509Certificate certificate;

    /**
     * Stores the three references as given without checking them, so a null config only fails
     * later, when createMetadata reads it.
     */
    public MetadataCreator(SAMLWrapperConfiguration config, Credential credential, X509Certificate certificate) {
        this.config = config;
        this.credential = credential;
        this.certificate = certificate;
    }

    /**
     * Builds a fresh descriptor tree on each call and uses consumerURL as the location of every
     * assertion-consumer and logout endpoint it writes. Certificate encoding and serialization
     * failures surface as MetadataException.
     */
    public String createMetadata(String consumerURL, String spEntityId, boolean includeSigingCertificate,
            boolean includeEncryptionCertificate, boolean includeLogoutUrl, boolean includePostBindingUrls)
            throws MetadataException {

        // Build object
        EntityDescriptor spEntityDescriptor = SAMLHelper.buildSAMLObject(EntityDescriptor.class);
        spEntityDescriptor.setEntityID(spEntityId);

        // Information
        MetadataInformation metadataInformation = config.getMetadataInformation();

        // Organization
        if (!metadataInformation.getOrganization().isEmpty()) {
            Organization organization = SAMLHelper.buildSAMLObject(Organization.class);
            for (StringWithLang displayName : metadataInformation.getOrganization().getDisplayNames()) {
                OrganizationDisplayName orgaDisplayName = SAMLHelper.buildSAMLObject(OrganizationDisplayName.class);
                orgaDisplayName.setValue(displayName.getValue());
                orgaDisplayName.setXMLLang(displayName.getLang());
                organization.getDisplayNames().add(orgaDisplayName);
            }
            for (StringWithLang name : metadataInformation.getOrganization().getNames()) {
                OrganizationName orgaName = SAMLHelper.buildSAMLObject(OrganizationName.class);
                orgaName.setValue(name.getValue());
                orgaName.setXMLLang(name.getLang());
                organization.getOrganizationNames().add(orgaName);
            }
            for (StringWithLang url : metadataInformation.getOrganization().getUrls()) {
                OrganizationURL orgaURL = SAMLHelper.buildSAMLObject(OrganizationURL.class);
                orgaURL.setValue(url.getValue());
                orgaURL.setXMLLang(url.getLang());
                organization.getURLs().add(orgaURL);
            }
            spEntityDescriptor.setOrganization(organization);
        }

        // Contacts
        for (Contact contact : metadataInformation.getContacts()) {
            ContactPerson contactPerson = SAMLHelper.buildSAMLObject(ContactPerson.class);
            // An unmapped type raises IllegalArgumentException, which leaves createMetadata
            // unwrapped because it is not a MetadataException.
            contactPerson.setType(getContactPersonTypeEnumeration(contact.getType()));
            if (contact.getLastname() != null && !contact.getLastname().isEmpty()) {
                SurName sn = SAMLHelper.buildSAMLObject(SurName.class);
                sn.setName(contact.getLastname());
                contactPerson.setSurName(sn);
            }
            if (contact.getFirstname() != null && !contact.getFirstname().isEmpty()) {
                GivenName gn = SAMLHelper.buildSAMLObject(GivenName.class);
                gn.setName(contact.getFirstname());
                contactPerson.setGivenName(gn);
            }
            if (contact.getCompany() != null && !contact.getCompany().isEmpty()) {
                Company company = SAMLHelper.buildSAMLObject(Company.class);
                company.setName(contact.getCompany());
                contactPerson.setCompany(company);
            }
            for (String telephone : contact.getTelephoneNumbers()) {
                TelephoneNumber tn = SAMLHelper.buildSAMLObject(TelephoneNumber.class);
                tn.setNumber(telephone);
                contactPerson.getTelephoneNumbers().add(tn);
            }
            for (String email : contact.getEmailAddresses()) {
                EmailAddress emailAddr = SAMLHelper.buildSAMLObject(EmailAddress.class);
                emailAddr.setAddress(email);
                contactPerson.getEmailAddresses().add(emailAddr);
            }
            spEntityDescriptor.getContactPersons().add(contactPerson);
        }

        // Build our service provider SSODescription
        SPSSODescriptor spSSODescriptor = SAMLHelper.buildSAMLObject(SPSSODescriptor.class);
        // Set unconditionally, whatever the arguments or configuration say.
        spSSODescriptor.setWantAssertionsSigned(true);

        // Add AssertionConsumerService
        if (includePostBindingUrls) {
            AssertionConsumerService assertionConsumerService = SAMLHelper.buildSAMLObject(AssertionConsumerService.class);
            assertionConsumerService.setIndex(0);
            assertionConsumerService.setBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
            assertionConsumerService.setLocation(consumerURL);
            spSSODescriptor.getAssertionConsumerServices().add(assertionConsumerService);
        }
        AssertionConsumerService assertionConsumerServiceRedirect = SAMLHelper.buildSAMLObject(AssertionConsumerService.class);
        assertionConsumerServiceRedirect.setIndex(includePostBindingUrls ? 1 : 0);
        assertionConsumerServiceRedirect.setBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");
        assertionConsumerServiceRedirect.setLocation(consumerURL);
        spSSODescriptor.getAssertionConsumerServices().add(assertionConsumerServiceRedirect);


        // Add SingleLogoutService
        if (includeLogoutUrl || config.isIncludeLogoutUrlInMetadata()) {
            if (includePostBindingUrls) {
                SingleLogoutService singleLogoutService = SAMLHelper.buildSAMLObject(SingleLogoutService.class);
                singleLogoutService.setBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
                singleLogoutService.setLocation(consumerURL);
                singleLogoutService.setResponseLocation(consumerURL);
                spSSODescriptor.getSingleLogoutServices().add(singleLogoutService);
            }
            SingleLogoutService singleLogoutServiceRedirect = SAMLHelper.buildSAMLObject(SingleLogoutService.class);
            singleLogoutServiceRedirect.setBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");
            singleLogoutServiceRedirect.setLocation(consumerURL);
            singleLogoutServiceRedirect.setResponseLocation(consumerURL);
            spSSODescriptor.getSingleLogoutServices().add(singleLogoutServiceRedirect);
        }

        // Add Signing KeyDescriptors
        if (includeSigingCertificate || config.isIncludeSigningCertificateInMetadata()) {
            if (credential != null) {
                KeyDescriptor keyDescriptor = SAMLHelper.buildSAMLObject(KeyDescriptor.class);
                keyDescriptor.setUse(UsageType.SIGNING);
                KeyInfo keyInfo = SAMLHelper.buildSAMLObject(KeyInfo.class);
                try {
                    KeyInfoSupport.addCertificate(keyInfo, certificate);
                } catch (CertificateEncodingException e) {
                    // An encoding failure aborts the whole call, so no partial metadata is
                    // returned.
                    throw new MetadataException(e);
                }
                keyDescriptor.setKeyInfo(keyInfo);
                spSSODescriptor.getKeyDescriptors().add(keyDescriptor);
            } else {
                logger.warn("Credential is null, not adding signing certificate to Metadata");
            }
        }

        // Add Encryption KeyDescriptors
        if (includeEncryptionCertificate || config.isIncludeEncryptionCertificateInMetadata()) {
            if (credential != null) {
                KeyDescriptor encKeyDescriptor = SAMLHelper.buildSAMLObject(KeyDescriptor.class);
                encKeyDescriptor.setUse(UsageType.ENCRYPTION);
                KeyInfo encKeyInfo = SAMLHelper.buildSAMLObject(KeyInfo.class);
                try {
                    KeyInfoSupport.addCertificate(encKeyInfo, certificate);
                } catch (CertificateEncodingException e) {
                    throw new MetadataException(e);
                }
                encKeyDescriptor.setKeyInfo(encKeyInfo);
                spSSODescriptor.getKeyDescriptors().add(encKeyDescriptor);
            } else {
                logger.warn("Credential is null, not adding encryption certificate to Metadata");
            }
        }

        // Add NameIDFormat
        NameIDFormat nameIDFormat = SAMLHelper.buildSAMLObject(NameIDFormat.class);
        nameIDFormat.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
        spSSODescriptor.getNameIDFormats().add(nameIDFormat);
        NameIDFormat nameIDFormat2 = SAMLHelper.buildSAMLObject(NameIDFormat.class);
        nameIDFormat2.setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");
        spSSODescriptor.getNameIDFormats().add(nameIDFormat2);
        NameIDFormat nameIDFormat3 = SAMLHelper.buildSAMLObject(NameIDFormat.class);
        nameIDFormat3.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName");
        spSSODescriptor.getNameIDFormats().add(nameIDFormat3);

        // Support protocols
        spSSODescriptor.addSupportedProtocol(SAMLConstants.SAML20P_NS);

        // Add everything to metadata object
        spEntityDescriptor.getRoleDescriptors().add(spSSODescriptor);

        // Output as XML
        try {
            // Any exception from serialization, checked or runtime, is wrapped in
            // MetadataException. On success the full XML is logged at debug level before it is
            // returned.
            String resultString = SAMLHelper.xmlObjectToString(spEntityDescriptor);
            logger.debug(resultString);
            return resultString;
        } catch (Exception e) {
            throw new MetadataException(e);
        }
    }

    /**
     * Convert our Contact.Type enum into an OpenSAML ContactPersonTypeEnumeration
     */
    private ContactPersonTypeEnumeration getContactPersonTypeEnumeration(Contact.Type type) {
        // A null type fails in the switch with a NullPointerException before any case is tried.
        // The default branch is reached only by a Contact.Type constant that has no case here.
        switch (type) {
            case technical:
                return ContactPersonTypeEnumeration.TECHNICAL;
            case support:
                return ContactPersonTypeEnumeration.SUPPORT;
            case administrative:
                return ContactPersonTypeEnumeration.ADMINISTRATIVE;
            case billing:
                return ContactPersonTypeEnumeration.BILLING;
            case other:
                return ContactPersonTypeEnumeration.OTHER;
            default:
                throw new IllegalArgumentException("ContactType " + type.toString() + " is invalid");
        }
    }

}
