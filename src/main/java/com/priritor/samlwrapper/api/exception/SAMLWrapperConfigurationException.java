/*
 * Flow exception from a message or a cause. ConfigurationTest expects it for a missing private key
 * or an unreadable IdP certificate, and LoginTest expects it for an unknown issuer.
 */
package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

public class SAMLWrapperConfigurationException extends SAMLWrapperException {

    public SAMLWrapperConfigurationException(String message, SAMLAuthenticationTracker tracker) {
        super(message, tracker);
    }

    public SAMLWrapperConfigurationException(Throwable cause, SAMLAuthenticationTracker tracker) {
        super(cause, tracker);
    }
}
