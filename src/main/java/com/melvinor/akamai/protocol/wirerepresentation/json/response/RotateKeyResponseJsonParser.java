/*
 * Parses a key-rotation response into CasRotateKeyResponse after an exact type check, wrapping
 * every failure as ProtocolException. Unlike the other parsers, it logs at info level.
 */
package com.melvinor.akamai.protocol.wirerepresentation.json.response;

import com.melvinor.akamai.protocol.CasRotateKeyResponse;
import com.melvinor.akamai.protocol.impl.Response;

import app.config.json.JsonMapper;
import app.core.protocol.errors.ProtocolException;

/**
 * JsonResponseParser for {@link CasRotateKeyResponse}
 */
public class RotateKeyResponseJsonParser extends JsonResponseParser {

    public RotateKeyResponseJsonParser(JsonMapper jsonParser) {
        super(jsonParser);
    }

    @Override
    public Response parseResponse(Class<? extends Response> responseType, String input) throws ProtocolException {
        // A type mismatch throws IllegalArgumentException before the try.
        validate(responseType, CasRotateKeyResponse.class);
        try {
            // the raw response carries the new key, so it is not logged
            LOGGER.info("json: input received");
            CasRotateKeyResponse response =  jsonParser.readValue(
                    input,
                    CasRotateKeyResponse.class);
            // Logs the parsed object through its toString at info level.
            LOGGER.info("json: parsed {}", response);
            return response;
        } catch (Exception e) {
            // Every parse failure becomes a ProtocolException that keeps the original cause.
            throw new ProtocolException(e);
        }
    }
}
