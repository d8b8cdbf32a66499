/*
 * Flow exception built from either a message or a cause; both constructors hand the tracker up, so
 * getTracker returns it.
 */
package com.priritor.samlwrapper.api.exception;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

public class CertUtilException extends SAMLWrapperException {

    public CertUtilException(String message, SAMLAuthenticationTracker tracker) {
        super(message, tracker);
    }

    public CertUtilException(Throwable cause, SAMLAuthenticationTracker tracker) {
        super(cause, tracker);
    }
}
