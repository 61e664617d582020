/*
 * Parses an authorize response from JSON into CasAuthorizeResponse after checking that the caller
 * asked for exactly that type. Every parse failure is rethrown as ProtocolException.
 */
package com.melvinor.akamai.protocol.wirerepresentation.json.response;

import com.melvinor.akamai.protocol.CasAuthorizeResponse;
import com.melvinor.akamai.protocol.impl.Response;

import app.config.json.JsonMapper;
import app.core.protocol.errors.ProtocolException;

/**
 * JsonResponseParser for {@link com.melvinor.akamai.protocol.CasAuthorizeResponse}
 */
public class AuthorizeResponseJsonParser extends JsonResponseParser {

    public AuthorizeResponseJsonParser(JsonMapper jsonParser) {
        super(jsonParser);
    }

    @Override
    public Response parseResponse(Class<? extends Response> responseType, String input) throws ProtocolException {
        // Throws IllegalArgumentException outside the try, so a wrong type is not wrapped as
        // ProtocolException.
        validate(responseType, CasAuthorizeResponse.class);
        try {
            // the raw response carries the token, so it is not logged
            LOGGER.warn("json: input received");
            CasAuthorizeResponse response =  jsonParser.readValue(
                    input,
                    CasAuthorizeResponse.class);
            // Logs the parsed object through its string form.
            LOGGER.warn("json: parsed {}", response);
            return response;
        } catch (Exception e) {
            throw new ProtocolException(e);
        }
    }
}
