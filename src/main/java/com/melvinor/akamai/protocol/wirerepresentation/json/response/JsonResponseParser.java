/*
 * Holds what every JSON response parser shares: the JsonMapper that each subclass calls in
 * parseResponse, one logger, an exact-type check run before parsing, and a helper that rebuilds an
 * AuthenticationCredential from a JSON node.
 */
package com.melvinor.akamai.protocol.wirerepresentation.json.response;

import com.melvinor.akamai.protocol.impl.AuthenticationCredential;
import com.melvinor.akamai.protocol.impl.Response;
import com.melvinor.akamai.protocol.wirerepresentation.ParserAPI;

import app.config.json.JsonMapper;
import app.config.json.JsonNode;
import app.agent.core.errors.NetworkException;
import app.config.policy.LoggerFactory;

import org.slf4j.Logger;

/**
 * Base JsonResponseParser.
 */
public abstract class JsonResponseParser implements ParserAPI {

    /**
     * One static logger serves every subclass. Because it is named by this class's simple name,
     * all subclass messages appear under "JsonResponseParser".
     */
    public static final Logger LOGGER = LoggerFactory.INSTANCE.loggerFactory.getLogger(JsonResponseParser.class.getSimpleName());

    public final JsonMapper jsonParser;

    public JsonResponseParser(JsonMapper jsonParser) {
        this.jsonParser = jsonParser;
    }

    /**
     * Parse an AuthenticationCredential from json node
     * @param authCredential, authentication credential node
     * @return AuthenticationCredential restored from the json response
     * @throws NetworkException
     */
    public AuthenticationCredential parseAuthenticationCredential(JsonNode authCredential) throws NetworkException {
        // Reads "key_id", "key_type" and "key" in that order, matching the constructor's argument
        // order.
        return new AuthenticationCredential(
                authCredential.get("key_id"),
                authCredential.get("key_type"),
                authCredential.get("key"));
    }

    /**
     * Throws {@link IllegalArgumentException} if response class is invalid.
     */
    public void validate(final Class<? extends Response> responseType,
                         final Class<? extends Response> expectedClass) {
        // Compares classes by identity, so a subclass of the expected type is rejected, and so is
        // null, since null never equals a class.
        if (responseType != expectedClass) {
            throw new IllegalArgumentException("Invalid responseType " + responseType);
        }
    }
}
