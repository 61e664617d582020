package com.melvinor.akamai.protocol.wirerepresentation;

import com.melvinor.akamai.protocol.impl.Response;

import app.core.protocol.errors.ProtocolException;

/**
 * Reads a response body as the given response class.
 */
public interface ParserAPI {

    Response parseResponse(Class<? extends Response> responseType, String input) throws ProtocolException;
}
