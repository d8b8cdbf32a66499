/*
 * Plain checked exception with no tracker, unlike the flow exceptions, offered in the usual
 * message and cause shapes.
 */
package com.priritor.samlwrapper.api.exception;

public class MetadataException extends Exception {

    public MetadataException(String message) {
        super(message);
    }

    public MetadataException(Throwable cause) {
        super(cause);
    }

    public MetadataException(String message, Throwable cause) {
        super(message, cause);
    }
}
