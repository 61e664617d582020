/*
 * Maps a configuration body onto EtpConfigurationResponse after validate checks the requested
 * class against the expected one. Any mapping failure is wrapped in a ProtocolException, so
 * callers handle a single checked type.
 */
package com.melvinor.akamai.protocol.wirerepresentation.json.response;

import com.melvinor.akamai.protocol.etp.EtpConfigurationResponse;
import com.melvinor.akamai.protocol.impl.Response;

import app.config.json.JsonMapper;
import app.core.protocol.errors.ProtocolException;

/**
 * JsonResponseParser for {@link com.melvinor.akamai.protocol.etp.EtpConfigurationResponse}
 */
public class EtpConfigurationResponseJsonParser extends JsonResponseParser {

    public EtpConfigurationResponseJsonParser(JsonMapper jsonParser) {
        super(jsonParser);
    }

    @Override
    public Response parseResponse(Class<? extends Response> responseType, String input) throws ProtocolException {
        validate(responseType, EtpConfigurationResponse.class);
        try {
            // The body is always read as EtpConfigurationResponse, so the result also holds the
            // inherited configuration fields.
            return jsonParser.readValue(input, EtpConfigurationResponse.class);
        } catch (Exception e) {
            throw new ProtocolException(e);
        }
    }
}
