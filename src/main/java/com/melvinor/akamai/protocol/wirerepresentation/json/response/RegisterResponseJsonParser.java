/*
 * Parses a register response into CasRegisterResponse once the requested type matches exactly.
 * Failures are wrapped as ProtocolException, and only a notice that input arrived is logged.
 */
package com.melvinor.akamai.protocol.wirerepresentation.json.response;

import com.melvinor.akamai.protocol.CasRegisterResponse;
import com.melvinor.akamai.protocol.impl.Response;

import app.config.json.JsonMapper;
import app.core.protocol.errors.ProtocolException;

/**
 * JsonResponseParser for {@link com.melvinor.akamai.protocol.CasRegisterResponse}
 */
public class RegisterResponseJsonParser extends JsonResponseParser {

    public RegisterResponseJsonParser(JsonMapper jsonParser) {
        super(jsonParser);
    }

    @Override
    public Response parseResponse(Class<? extends Response> responseType, String input) throws ProtocolException {
        // A wrong type throws IllegalArgumentException from outside the try block.
        validate(responseType, CasRegisterResponse.class);
        try {
            // the raw response carries the issued key, so it is not logged
            LOGGER.warn("json: input received");
            CasRegisterResponse response = jsonParser.readValue(
                    input,
                    CasRegisterResponse.class);
            // Logs the parsed object's string form, so anything its toString prints appears at
            // warn level.
            LOGGER.warn("json: parsed {}", response);
            return response;
        } catch (Exception e) {
            // Any mapper exception is rethrown as ProtocolException with its cause attached.
            throw new ProtocolException(e);
        }
    }
}
