/*
 * Parses a server error body into AkamaiException.ErrorResponse, requiring that exact requested
 * type. The raw input and the parsed result are both logged, and failures are wrapped.
 */
package com.melvinor.akamai.protocol.wirerepresentation.json.response;

import com.melvinor.akamai.exception.AkamaiException;
import com.melvinor.akamai.protocol.impl.Response;

import app.config.json.JsonMapper;
import app.core.protocol.errors.ProtocolException;

/**
 * JsonResponseParser for {@link AkamaiException.ErrorResponse}
 */
public class ErrorResponseJsonParser extends JsonResponseParser {

    public ErrorResponseJsonParser(JsonMapper jsonParser) {
        super(jsonParser);
    }

    @Override
    public Response parseResponse(Class<? extends Response> responseType, String input) throws ProtocolException {
        // A mismatched type throws IllegalArgumentException before parsing starts.
        validate(responseType, AkamaiException.ErrorResponse.class);
        try {
            // The full raw error body is logged at warn level.
            LOGGER.warn("json: input {}", input);
            AkamaiException.ErrorResponse response =  jsonParser.readValue(
                    input,
                    AkamaiException.ErrorResponse.class);
            LOGGER.warn("json: parsed {}", response);
            return response;
        } catch (Exception e) {
            // Every parse failure is rethrown as ProtocolException with the original cause.
            throw new ProtocolException(e);
        }
    }
}
