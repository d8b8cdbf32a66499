package com.priritor.samlwrapper.opensaml3;

import javax.xml.namespace.QName;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.XMLObjectBuilder;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.slf4j.Logger;
import org.w3c.dom.Element;

/**
 * Builds OpenSAML objects and writes them as XML.
 */
public class SAMLHelper {

    /**
     * Builds an empty object of the type, with the builder registered for its DEFAULT_ELEMENT_NAME.
     */
    @SuppressWarnings("unchecked")
    public static <T> T buildSAMLObject(final Class<T> clazz) {
        try {
            // getDeclaredField sees only fields declared by clazz itself, not inherited ones, so
            // pass the type that declares the constant. get(null) works because the field is
            // static.
            QName defaultElementName = (QName) clazz.getDeclaredField("DEFAULT_ELEMENT_NAME").get(null);
            // Throws an unchecked exception when no builder is registered for this name.
            XMLObjectBuilder<?> builder = XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilderOrThrow(defaultElementName);
            // The cast is unchecked, so a wrong type shows up only where the result is used.
            return (T) builder.buildObject(defaultElementName);
        } catch (IllegalAccessException | NoSuchFieldException e) {
            throw new IllegalArgumentException("Could not create SAML object " + clazz.getName(), e);
        }
    }

    /**
     * Returns the object as XML; an object without a DOM is marshalled first, one with a DOM (such as a signed one)
     * is written as it stands.
     */
    public static String xmlObjectToString(XMLObject object) {
        try {
            // A DOM that already exists is reused, because marshalling again would replace the DOM
            // that a signature was computed over.
            Element element = object.getDOM() != null ? object.getDOM() : XMLObjectSupport.marshall(object);
            return SerializeSupport.nodeToString(element);
        } catch (MarshallingException e) {
            // Rethrown as an unchecked exception so callers need no throws clause.
            throw new IllegalStateException("Marshalling " + object.getElementQName() + " failed", e);
        }
    }

    public static void debug(XMLObject object, Logger logger) {
        // Checked first so the XML is serialized only when debug output is enabled.
        if (logger.isDebugEnabled()) {
            logger.debug(xmlObjectToString(object));
        }
    }
}
