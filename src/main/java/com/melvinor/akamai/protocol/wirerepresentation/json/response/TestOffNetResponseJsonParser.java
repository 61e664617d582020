/*
 * Parses a test-off-net response into TestOffNetResponse after an exact type check. It logs both
 * the raw input and the result, and wraps failures.
 */
package com.melvinor.akamai.protocol.wirerepresentation.json.response;

import com.melvinor.akamai.protocol.TestOffNetResponse;
import com.melvinor.akamai.protocol.impl.Response;

import app.config.json.JsonMapper;
import app.core.protocol.errors.ProtocolException;

/**
 * JsonResponseParser for {@link TestOffNetResponse}
 */
public class TestOffNetResponseJsonParser extends JsonResponseParser {

    public TestOffNetResponseJsonParser(JsonMapper jsonParser) {
        super(jsonParser);
    }

    @Override
    public Response parseResponse(Class<? extends Response> responseType, String input) throws ProtocolException {
        // Throws IllegalArgumentException, not ProtocolException, for a wrong requested type.
        validate(responseType, TestOffNetResponse.class);
        try {
            // The full raw input is logged at warn level.
            LOGGER.warn("json: input {}", input);
            TestOffNetResponse response =  jsonParser.readValue(
                    input,
                    TestOffNetResponse.class);
            LOGGER.warn("json: parsed {}", response);
            return response;
        } catch (Exception e) {
            // Any exception from the mapper is wrapped with its cause.
            throw new ProtocolException(e);
        }
    }
}
