/*
 * Parses a configuration response into CasConfigurationResponse once the requested type has been
 * confirmed as exactly that class. Any failure is wrapped as ProtocolException.
 */
package com.melvinor.akamai.protocol.wirerepresentation.json.response;

import com.melvinor.akamai.protocol.CasConfigurationResponse;
import com.melvinor.akamai.protocol.impl.Response;

import app.config.json.JsonMapper;
import app.core.protocol.errors.ProtocolException;

/**
 * JsonResponseParser for {@link com.melvinor.akamai.protocol.CasConfigurationResponse}
 */
public class ConfigurationResponseJsonParser extends JsonResponseParser {

    public ConfigurationResponseJsonParser(JsonMapper jsonParser) {
        super(jsonParser);
    }

    @Override
    public Response parseResponse(Class<? extends Response> responseType, String input) throws ProtocolException {
        // The type check sits outside the try, so a mismatch surfaces as IllegalArgumentException.
        validate(responseType, CasConfigurationResponse.class);
        try {
            // Unlike the authorize and register parsers, this one logs the full raw input.
            LOGGER.warn("json: input {}", input);
            CasConfigurationResponse response = jsonParser.readValue(
                        input,
                        CasConfigurationResponse.class);
            LOGGER.warn("json: parsed {}", response);
            return response;
        } catch (Exception e) {
            // Any exception raised by the mapper becomes a ProtocolException carrying it as the
            // cause.
            throw new ProtocolException(e);
        }
    }
}
