/*
 * Validates a decoded SAML Response and turns it into a LoginInformation. The issuer is read
 * first, from the Response or else from its first assertion, and the caller passes it into
 * readResponseContent. That method picks one assertion, decrypting it with this instance's
 * credential when only encrypted ones exist. It then runs three checks in a fixed order: the ID
 * checker, the signature checker against the IdP's credentials, then the date checker. A failed
 * check ends processing with an exception, and only after all three pass are the session index,
 * NameID and attribute values copied into the builder.
 */
package com.priritor.samlwrapper.opensaml3;

import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.LoginInformationBuilder;
import com.priritor.samlwrapper.api.Utils;
import com.priritor.samlwrapper.api.exception.InvalidMessageException;
import com.priritor.samlwrapper.api.exception.MessageReadingException;
import com.priritor.samlwrapper.api.exception.MessageSignatureVerificationFailedException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLMessageInformation;
import com.priritor.samlwrapper.opensaml3.checker.DateChecker;
import com.priritor.samlwrapper.opensaml3.checker.IDChecker;
import com.priritor.samlwrapper.opensaml3.checker.SignatureChecker;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.EncryptedAssertion;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.StatusResponseType;
import org.opensaml.saml.saml2.encryption.Decrypter;
import org.opensaml.saml.saml2.encryption.EncryptedElementTypeEncryptedKeyResolver;
import org.opensaml.security.credential.Credential;
import org.opensaml.xmlsec.encryption.support.ChainingEncryptedKeyResolver;
import org.opensaml.xmlsec.encryption.support.DecryptionException;
import org.opensaml.xmlsec.encryption.support.EncryptedKeyResolver;
import org.opensaml.xmlsec.encryption.support.InlineEncryptedKeyResolver;
import org.opensaml.xmlsec.encryption.support.SimpleRetrievalMethodEncryptedKeyResolver;
import org.opensaml.xmlsec.keyinfo.impl.StaticKeyInfoCredentialResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the decoded Response and converts the information to a LoginInformation.
 */
public class ResponseReader {
    private static final Logger logger = LoggerFactory.getLogger(ResponseReader.class);

    /**
     * Local credential whose key decrypts encrypted assertions. It plays no part in signature
     * checks.
     */
    private final Credential credential;

    private final SignatureChecker signatureChecker;

    private final DateChecker dateChecker;

    private final IDChecker idChecker;

    public ResponseReader(Credential credential, SignatureChecker signatureChecker, DateChecker dateChecker, IDChecker idChecker) {
        this.credential = credential;
        this.signatureChecker = signatureChecker;
        this.dateChecker = dateChecker;
        this.idChecker = idChecker;
    }

    /**
     * Falls back to the first assertion only when the Response itself has no Issuer. For example,
     * a Response without an Issuer whose first assertion has Issuer X yields X and adds a debug
     * entry to the tracker. A non-Response type without an Issuer throws, and so does a Response
     * with no assertions or with an issuer-less first assertion.
     */
    @Nonnull
    public String readIssuer(StatusResponseType statusResponse, SAMLAuthenticationTracker tracker) throws InvalidMessageException {
        Issuer issuer = statusResponse.getIssuer();
        if (issuer != null)
            return issuer.getValue();

        if (statusResponse instanceof Response) {
            Response response = (Response) statusResponse;
            List<Assertion> assertions = response.getAssertions();
            if ((assertions == null) || (assertions.isEmpty())) {
                throw new InvalidMessageException("statusResponse contains no issuer and no assertion", tracker);
            }
            Assertion assertion = assertions.get(0);
            Issuer assertionIssuer = assertion.getIssuer();
            if (assertionIssuer != null) {
                tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG,
                        "No issuer in Response, but found issuer {} in assertion", assertionIssuer.getValue());
                return assertionIssuer.getValue();
            }
            throw new InvalidMessageException("Assertion contains no issuer", tracker);
        } else {
            throw new InvalidMessageException("statusResponse contains no issuer and is not of type Response", tracker);
        }
    }

    /**
     * Reads the Response and converts it to a LoginInformation.
     *
     * @param response
     *            The response.
     * @param idpData
     *            The IDP specific data with the credentials used to check the assertion signature.
     * @param relayState
     *            The relayState value, may be null.
     * @param issuer
     *            The issuer.
     * @param skipSignatureValidation
     *            If true would ignore signature issues.
     * @param tracker
     *            The tracker.
     * @param samlMessageInformation
     *            A SamlMessageInformation. If the assertion is encrypted, the decrypted assertion is added
     *            to the information and the information is added to the tracker.
     * @return The LoginInfomation.
     * @throws InvalidMessageException
     */
    public LoginInformation readResponseContent(Response response, IdpSpecificData idpData, String relayState,
                                                String issuer, boolean skipSignatureValidation,
                                                SAMLAuthenticationTracker tracker,
                                                SAMLMessageInformation samlMessageInformation) throws MessageReadingException, InvalidMessageException {
        // The builder collects values step by step and is built only if every check below
        // succeeds.
        LoginInformationBuilder userInformationBuilder = new LoginInformationBuilder();

        userInformationBuilder.idp(issuer);
        userInformationBuilder.relayState(relayState);

        Assertion assertion;

        List<Assertion> assertions = response.getAssertions();
        // Plain assertions take precedence: when at least one exists, encrypted assertions are
        // ignored. Only the first assertion of either kind is used, with a warning when there are
        // more.
        if (assertions.isEmpty()) {
            List<EncryptedAssertion> encryptedAssertions = response.getEncryptedAssertions();
            if (encryptedAssertions.isEmpty()) {
                throw new InvalidMessageException("Response contains no assertion", tracker);
            } else {
                if (encryptedAssertions.size() > 1)
                    logger.warn("Response contains more than one encrypted assertion, using the first only.");
                EncryptedAssertion encryptedAssertion = encryptedAssertions.get(0);
                try {
                    // The decryption key comes only from this instance's credential. The encrypted
                    // key may be found inline, through the EncryptedElementType resolver, or
                    // through a RetrievalMethod, and the chaining resolver tries them in that
                    // order.
                    StaticKeyInfoCredentialResolver keyInfoCredentialResolver = new StaticKeyInfoCredentialResolver(credential);

                    List<EncryptedKeyResolver> list = new ArrayList<>();
                    list.add(new InlineEncryptedKeyResolver());
                    list.add(new EncryptedElementTypeEncryptedKeyResolver());
                    list.add(new SimpleRetrievalMethodEncryptedKeyResolver());
                    logger.debug("Built a list of encrypted key resolvers: [{}]", list);

                    ChainingEncryptedKeyResolver encryptedKeyResolver = new ChainingEncryptedKeyResolver(list);

                    // With no resolver for the data encryption key itself, the data key can only
                    // come from decrypting an EncryptedKey found through the chain above.
                    Decrypter decrypter = new Decrypter(null, keyInfoCredentialResolver, encryptedKeyResolver);
                    // Makes the decrypted assertion the root of a new DOM document instead of
                    // leaving it inside the Response's document, so the later signature check
                    // works on the assertion alone.
                    decrypter.setRootInNewDocument(true);
                    assertion = decrypter.decrypt(encryptedAssertion);
                    // The decrypted XML is stored on the supplied message information, which is
                    // then added to the tracker. This happens only on the encrypted path.
                    samlMessageInformation.setDecryptedAssertion(SAMLHelper.xmlObjectToString(assertion));
                    tracker.add(samlMessageInformation);
                } catch (DecryptionException e) {
                    // Which message is used depends on whether the JVM allows unlimited-strength
                    // crypto, since the code treats restricted key sizes as the likely cause. Both
                    // branches throw.
                    if (!Utils.isUnlimitedCryptoEnabled()) {
                        logger.error("***** This JVM does not has the JCE Unlimited Strength Jurisdiction Policy Files installed.           ****** ");
                        logger.error("***** It is very likely that this is the reason for the decryption to fail.                           ****** ");
                        logger.error("***** Check the log for 'org.apache.xml.security.encryption.XMLEncryptionException: Illegal key size' ****** ");
                        throw new MessageReadingException(
                                "Decrypting assertion failed, probably because the the JCE Unlimited Strength Jurisdiction Policy Files are not installed in the JVM.",
                                e, tracker);
                    } else {
                        throw new MessageReadingException("Decrypting assertion failed, check log for details", e, tracker);
                    }
                }
            }
        } else {
            if (assertions.size() > 1)
                logger.warn("Response contains more than one assertion, using the first only.");
            assertion = assertions.get(0);
        }

        // An assertion ID rejected by the checker stops processing before any signature or date
        // check.
        idChecker.checkID(issuer, "assertion", assertion.getID(), tracker);

        boolean signatureValid;

        // With no IdP credentials configured, the signature counts as valid with only a warning,
        // whatever skipSignatureValidation says. Otherwise skipSignatureValidation true
        // short-circuits the expression, and the checker is not called.
        if (idpData.getCredentials().isEmpty()) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING,
                    "No idp certificates are configured, skipping assertion signature check");

            signatureValid = true;
        } else {
            // Only the assertion is passed to the checker. This method does not look at the
            // Response's own signature.
            signatureValid = skipSignatureValidation
                    || signatureChecker.checkSignature(assertion, idpData.getCredentials(), idpData.isCheckCertificateValidity(),
                            tracker);
        }

        if (!signatureValid) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR,
                    "Neither the SAML Response nor the Assertion have a valid signature.");
            throw new MessageSignatureVerificationFailedException(tracker);
        }

        // Dates are checked only once the signature has been accepted.
        dateChecker.checkDates(assertion, tracker);

        // A missing or empty AuthnStatement list is rejected. Otherwise only the first statement
        // supplies the session index.
        List<AuthnStatement> authnStatments = assertion.getAuthnStatements();
        if ((authnStatments == null) || (authnStatments.isEmpty()))
            throw new InvalidMessageException("Response contains no AuthnStatemement", tracker);
        else {
            if (authnStatments.size() > 1) {
                logger.warn("Response contains more than 1 AuthnStatment, processing the first only");
            }
            AuthnStatement authnStatment = authnStatments.get(0);
            userInformationBuilder.sessionIndex(authnStatment.getSessionIndex());

            // A missing Subject or NameID makes the chained call throw NullPointerException. It is
            // caught, so the login goes on without a nameId and with a warning in the log and the
            // tracker.
            try {
                userInformationBuilder.nameId(assertion.getSubject().getNameID().getValue());
            } catch (NullPointerException ne) {
                logger.warn("Assertion contains no Subject with a NameID value");
                tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING,
                        "Assertion contains no Subject with a NameID value");
            }

            // Every value of every attribute in every statement is added under the attribute's
            // name, so an attribute with values a and b leads to two add calls with the same name.
            // Only each value's text content is kept, and values without a DOM are skipped.
            for (AttributeStatement attributeStatement : assertion.getAttributeStatements()) {
                for (Attribute attribute : attributeStatement.getAttributes()) {
                    String attName = attribute.getName();
                    for (XMLObject value : attribute.getAttributeValues()) {
                        if (value.getDOM() != null)
                            userInformationBuilder.add(attName, value.getDOM().getTextContent());
                    }
                }
            }
        }

        // The result is written out in full only when debug logging is on, which avoids the
        // toString cost otherwise.
        LoginInformation ret = userInformationBuilder.build();
        if (logger.isDebugEnabled())
            logger.debug(ret.toString());

        return ret;
    }

    public DateChecker getDateChecker() {
        return dateChecker;
    }
}
