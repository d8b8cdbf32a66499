/*
 * Rebuilds the base encoder's redirect URL so the relay state goes out under a configurable name
 * and extra parameters are appended. The query gets the SAML message and the relay state, plus
 * SigAlg and Signature when a signing credential exists, and only that part is signed.
 * Pass-through parameters are then added, and the endpoint's own query parameters are put back at
 * the front.
 */
package com.priritor.samlwrapper.opensaml3;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.shibboleth.utilities.java.support.collection.Pair;
import net.shibboleth.utilities.java.support.net.URLBuilder;

import org.opensaml.messaging.context.MessageContext;
import org.opensaml.messaging.encoder.MessageEncodingException;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.binding.SAMLBindingSupport;
import org.opensaml.saml.common.messaging.SAMLMessageSecuritySupport;
import org.opensaml.saml.saml2.binding.encoding.impl.HTTPRedirectDeflateEncoder;
import org.opensaml.saml.saml2.core.RequestAbstractType;
import org.opensaml.xmlsec.SignatureSigningParameters;

/**
 * An HTTP-Redirect encoder that sends the relay state under a configurable name and passes further parameters on.
 */
public class ExtendedHTTPRedirectDeflateEncoder extends HTTPRedirectDeflateEncoder {

    private String relayStateParameterName = "RelayState";

    private Map<String, String> parametersForPassthrough;

    public void setRelayStateParameterName(String relayStateParameterName) {
        this.relayStateParameterName = relayStateParameterName;
    }

    /**
     * @param parametersForPassthrough added to the URL after the signature; null means none
     */
    public void setParametersForPassthrough(Map<String, String> parametersForPassthrough) {
        this.parametersForPassthrough = parametersForPassthrough;
    }

    @Override
    protected String buildRedirectURL(MessageContext<SAMLObject> messageContext, String endpoint, String message) throws MessageEncodingException {
        URLBuilder urlBuilder;
        try {
            urlBuilder = new URLBuilder(endpoint);
        } catch (MalformedURLException e) {
            throw new MessageEncodingException("Endpoint URL " + endpoint + " is not a valid URL", e);
        }

        List<Pair<String, String>> queryParams = urlBuilder.getQueryParams();
        // Strips the parameters the base encoder disallows from the endpoint's own query, so they
        // cannot clash with the ones added below.
        removeDisallowedQueryParams(queryParams);
        // The endpoint's own parameters go first and are not signed.
        List<Pair<String, String>> endpointParams = new ArrayList<>(queryParams);
        // Emptied so the string signed below holds only what is added next.
        queryParams.clear();

        // Any request type, such as an AuthnRequest, goes as SAMLRequest; every other message goes
        // as SAMLResponse.
        String messageParameter = messageContext.getMessage() instanceof RequestAbstractType ? "SAMLRequest" : "SAMLResponse";
        queryParams.add(new Pair<>(messageParameter, message));

        String relayState = SAMLBindingSupport.getRelayState(messageContext);
        // A null or empty relay state is skipped, so no empty parameter is sent.
        if (SAMLBindingSupport.checkRelayState(relayState)) {
            queryParams.add(new Pair<>(relayStateParameterName, relayState));
        }

        SignatureSigningParameters signingParameters = SAMLMessageSecuritySupport.getContextSigningParameters(messageContext);
        if (signingParameters != null && signingParameters.getSigningCredential() != null) {
            String sigAlgURI = getSignatureAlgorithmURI(signingParameters);
            queryParams.add(new Pair<>("SigAlg", sigAlgURI));
            // The signed string is the query built so far: message, relay state under its
            // configured name, then SigAlg, in that order; Signature and everything after it stay
            // outside.
            String signedQuery = urlBuilder.buildQueryString();
            queryParams.add(new Pair<>("Signature", generateSignature(signingParameters.getSigningCredential(), sigAlgURI, signedQuery)));
        }

        if (parametersForPassthrough != null) {
            // Pass-through parameters follow Signature, which is why LoginTest's lang=de leaves
            // the query signature valid.
            parametersForPassthrough.forEach((name, value) -> queryParams.add(new Pair<>(name, value)));
        }
        // Index 0 puts the endpoint's parameters back ahead of the SAML message.
        queryParams.addAll(0, endpointParams);

        return urlBuilder.buildURL();
    }
}
