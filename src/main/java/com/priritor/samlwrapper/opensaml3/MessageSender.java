/*
 * Turns an already built SAML request into an HTTP response. It may sign the message first, then
 * records the message's XML with the tracker, then hands the message to a Redirect or POST encoder
 * that writes to the servlet response. When signing, the signing settings are placed in the
 * message context's security parameters. For POST the signature is also embedded in the XML and
 * computed at once, while for Redirect no Signature element is added. One Velocity engine and one
 * signer provider are created when the class loads and are shared by every instance, while the
 * credential and certificate are fixed per instance.
 */
package com.priritor.samlwrapper.opensaml3;

import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.exception.MessageCreationException;
import com.priritor.samlwrapper.api.exception.SAMLWrapperException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLMessageInformation;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.ServiceLoader;

import javax.servlet.http.HttpServletResponse;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Marshaller;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.messaging.context.MessageContext;
import org.opensaml.messaging.encoder.MessageEncodingException;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.security.credential.Credential;
import org.opensaml.xmlsec.SignatureSigningParameters;
import org.opensaml.xmlsec.context.SecurityParametersContext;
import org.opensaml.xmlsec.keyinfo.KeyInfoSupport;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.SignerProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends an AuthnRequest or a LogoutRequest.
 */
class MessageSender {
    private static final Logger logger = LoggerFactory.getLogger(MessageSender.class);

    /**
     * Shared by all senders and used only by the POST encoder to render its form. It is configured
     * once in the static block before any send.
     */
    private static final VelocityEngine velocity = new VelocityEngine();

    private static final SignerProvider signerProvider;

    static {
        // Templates are looked up on the classpath and Velocity's own logging goes to its null log
        // system. init() runs after these properties are set so the engine starts with them.
        velocity.setProperty("resource.loader", "classpath");
        velocity.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getCanonicalName());
        velocity.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogSystem");
        velocity.init();

        // Takes the first SignerProvider that the service loader finds through this package's
        // class loader. If none is registered, next() throws, so the class cannot be initialized
        // and no MessageSender can be used.
        ServiceLoader<SignerProvider> signerLoader = ServiceLoader.load(SignerProvider.class, SAMLWrapperImpl.class.getClassLoader());
        signerProvider = signerLoader.iterator().next();
    }

    /**
     * Private signing credential, used both for the context's signing parameters and for the
     * embedded POST signature.
     */
    private final Credential credential;

    /**
     * Certificate written into the KeyInfo of embedded POST signatures, placing the verification
     * certificate inside the sent message.
     */
    private final X509Certificate certificate;

    MessageSender(Credential credential, X509Certificate certificate) {
        this.credential = credential;
        this.certificate = certificate;
    }

    /**
     * Sends a SAML message with the given binding, signing it first if requested.
     *
     * @param samlMessage
     *            A SAML message.
     * @param messageContext
     *            A message context.
     * @param response
     *            An HTTPServletResponse.
     * @param binding
     *            REDIRECT or POST. Any other binding is sent as POST.
     * @param parametersToPassthrough
     *            A map with query parameters to be passed on.
     * @param relayStateName
     *            Name of the parameter used to send the relayState. If null, the encoder's default is used.
     * @param sign
     *            true if the message should be signed. For POST binding the signature is embedded in the message.
     * @param tracker
     *            The tracker.
     * @throws SAMLWrapperException
     */
    @SuppressWarnings("deprecation")
    void sendSAMLMessage(SignableSAMLObject samlMessage, MessageContext<SAMLObject> messageContext, HttpServletResponse response,
                         SAMLWrapper.Binding binding, Map<String, String> parametersToPassthrough, String relayStateName, boolean sign,
                         SAMLAuthenticationTracker tracker) throws SAMLWrapperException {

        // With sign false the message is sent unchanged and the security parameters subcontext is
        // neither created nor touched.
        if (sign) {
            SignatureSigningParameters signatureSigningParameters = new SignatureSigningParameters();
            signatureSigningParameters.setSigningCredential(credential);
            signatureSigningParameters.setSignatureAlgorithm("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");

            // Passing true creates the subcontext when it is missing, so the null branch below is
            // reached only if the lookup still returns nothing.
            SecurityParametersContext securityParametersContext = messageContext.getSubcontext(SecurityParametersContext.class, true);
            if (securityParametersContext == null) {
                throw new SAMLWrapperException("securityParametersContext is null", tracker);
            }
            securityParametersContext.setSignatureSigningParameters(signatureSigningParameters);
            // Only POST gets a Signature element embedded in the XML. Every other binding gets
            // only the context parameters set above.
            if (binding == SAMLWrapper.Binding.POST) {
                try {
                    Signature signature = SAMLHelper.buildSAMLObject(Signature.class);
                    signature.setSigningCredential(credential);
                    signature.setSignatureAlgorithm("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
                    signature.setCanonicalizationAlgorithm("http://www.w3.org/2001/10/xml-exc-c14n#");
                    KeyInfo keyInfo = SAMLHelper.buildSAMLObject(KeyInfo.class);

                    try {
                        // A CertificateEncodingException is wrapped, so callers only ever see the
                        // wrapper's exception types for message building problems.
                        KeyInfoSupport.addCertificate(keyInfo, certificate);
                    } catch (CertificateEncodingException e) {
                        throw new MessageCreationException("Cannot add KeyInfo to the message", e, tracker);
                    }
                    signature.setKeyInfo(keyInfo);
                    samlMessage.setSignature(signature);
                    // Marshalling has to come before signObject, because signing works on the DOM
                    // that marshalling produces.
                    Marshaller marshaller = XMLObjectProviderRegistrySupport.getMarshallerFactory().getMarshaller(samlMessage);
                    if (marshaller == null) {
                        throw new MessageCreationException("Marshaller is null", tracker);
                    }
                    marshaller.marshall(samlMessage);
                    signerProvider.signObject(signature);
                } catch (MarshallingException e) {
                    throw new MessageCreationException("Marshalling signed Object failed", e, tracker);
                } catch (SignatureException e) {
                    throw new MessageCreationException("Signing Object failed", e, tracker);
                }
            }
        }

        // This is logged and tracked after the signing step, so for POST the recorded XML already
        // contains the embedded signature.
        SAMLHelper.debug(samlMessage, logger);

        SAMLMessageInformation messageInfo = new SAMLMessageInformation(SAMLHelper.xmlObjectToString(samlMessage),
                SAMLMessageInformation.Direction.SENT, null);
        tracker.add(messageInfo);

        try {
            // Each encoder is set up in a fixed order: the context, the response and the options
            // first, then initialize(), then encode(), which writes to the response. The tracker
            // status changes only after encode() returns, so a failed encode leaves the status as
            // it was.
            switch (binding) {
            case REDIRECT:
                tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Using HTTPRedirectDeflateEncoder");
                ExtendedHTTPRedirectDeflateEncoder redirectEncoder = new ExtendedHTTPRedirectDeflateEncoder();
                redirectEncoder.setMessageContext(messageContext);
                redirectEncoder.setHttpServletResponse(response);
                // A null name leaves the encoder's default relay state parameter name in place.
                if (relayStateName != null)
                    redirectEncoder.setRelayStateParameterName(relayStateName);
                redirectEncoder.setParametersForPassthrough(parametersToPassthrough);
                redirectEncoder.initialize();
                redirectEncoder.encode();
                tracker.setSamlStatus(SAMLAuthenticationTracker.SamlStatus.SENT_REQUEST);
                break;
            // Any binding other than REDIRECT lands here and is sent as POST.
            case POST:
            default:
                tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "Using HTTPPostEncoder");
                ExtendedHTTPPostEncoder postEncoder = new ExtendedHTTPPostEncoder();
                postEncoder.setMessageContext(messageContext);
                postEncoder.setHttpServletResponse(response);
                postEncoder.setParametersForPassthrough(parametersToPassthrough);
                if (relayStateName != null)
                    postEncoder.setRelayStateParameterName(relayStateName);
                postEncoder.setVelocityEngine(velocity);
                postEncoder.initialize();
                postEncoder.encode();
                tracker.setSamlStatus(SAMLAuthenticationTracker.SamlStatus.SENT_REQUEST);
                break;
            }
        } catch (ComponentInitializationException | MessageEncodingException e) {
            // Initialization and encoding failures are both reported as a message creation failure
            // tied to this tracker.
            throw new MessageCreationException(e, tracker);
        }
    }
}
