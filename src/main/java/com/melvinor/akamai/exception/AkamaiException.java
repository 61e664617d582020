package com.melvinor.akamai.exception;

import com.melvinor.akamai.protocol.impl.Response;

/**
 * A failure reported by the authorization service.
 */
public class AkamaiException extends Exception {

    /** The service's error body. Fields are the JSON keys. */
    public static class ErrorResponse extends Response {
        public String error;
        public String message;
    }
}
