/*
 * HTTP-POST encoder that feeds two extra entries to its Velocity template: the HTML-escaped field
 * name for the relay state and an ordered map of escaped pass-through fields. The base class fills
 * the context first, so the endpoint, message and relay state value come from it, and this class
 * only adds what its template reads.
 */
package com.priritor.samlwrapper.opensaml3;

import java.util.LinkedHashMap;
import java.util.Map;

import net.shibboleth.utilities.java.support.codec.HTMLEncoder;

import org.apache.velocity.VelocityContext;
import org.opensaml.messaging.context.MessageContext;
import org.opensaml.messaging.encoder.MessageEncodingException;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.saml2.binding.encoding.impl.HTTPPostEncoder;

/**
 * An HTTP-POST encoder whose form sends the relay state under a configurable name and passes further fields on.
 */
public class ExtendedHTTPPostEncoder extends HTTPPostEncoder {

    private String relayStateParameterName = "RelayState";

    private Map<String, String> parametersForPassthrough;

    public ExtendedHTTPPostEncoder() {
        // Points the base encoder at a different template, the one that receives the
        // RelayStateName and passthrough entries set below.
        setVelocityTemplateId("/templates/extended-saml2-post-binding.vm");
    }

    public void setRelayStateParameterName(String relayStateParameterName) {
        this.relayStateParameterName = relayStateParameterName;
    }

    /**
     * @param parametersForPassthrough each becomes a hidden field of the form; null means none
     */
    public void setParametersForPassthrough(Map<String, String> parametersForPassthrough) {
        this.parametersForPassthrough = parametersForPassthrough;
    }

    @Override
    protected void populateVelocityContext(VelocityContext velocityContext, MessageContext<SAMLObject> messageContext, String endpointURL)
            throws MessageEncodingException {
        super.populateVelocityContext(velocityContext, messageContext, endpointURL);
        velocityContext.put("RelayStateName", HTMLEncoder.encodeForHTMLAttribute(relayStateParameterName));
        // LinkedHashMap keeps the caller's iteration order for the fields. Names and values are
        // both escaped, so a value such as "<de>" reaches the page as entities and reads back
        // unchanged, as LoginTest checks.
        Map<String, String> passthrough = new LinkedHashMap<>();
        if (parametersForPassthrough != null) {
            parametersForPassthrough.forEach((name, value) -> passthrough.put(HTMLEncoder.encodeForHTMLAttribute(name), HTMLEncoder.encodeForHTMLAttribute(value)));
        }
        velocityContext.put("passthrough", passthrough);
    }
}
