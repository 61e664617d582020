/*
 * Builds one parser per response class at construction, all sharing the given JsonMapper. Each
 * parseResponse call is routed by an exact class lookup in that map. A subclass does not fall back
 * to its parent's parser, which is why EtpConfigurationResponse needs its own entry apart from
 * CasConfigurationResponse. A class without an entry fails with an unchecked
 * IllegalArgumentException, not a ProtocolException.
 */
package com.melvinor.akamai.protocol.wirerepresentation.json.response;

import com.melvinor.akamai.exception.AkamaiException;
import com.melvinor.akamai.protocol.CasAuthorizeResponse;
import com.melvinor.akamai.protocol.CasConfigurationResponse;
import com.melvinor.akamai.protocol.CasRegisterResponse;
import com.melvinor.akamai.protocol.CasRotateKeyResponse;
import com.melvinor.akamai.protocol.TestOffNetResponse;
import com.melvinor.akamai.protocol.etp.EtpConfigurationResponse;
import com.melvinor.akamai.protocol.impl.Response;
import com.melvinor.akamai.protocol.wirerepresentation.ParserAPI;

import app.config.json.JsonMapper;
import app.core.protocol.errors.ProtocolException;

import java.util.HashMap;
import java.util.Map;

/** Hands each response to the parser of its class. */
public class JsonParserDispatcher implements ParserAPI {
    /**
     * The map is public and mutable, so entries can be added or replaced after construction.
     * HashMap does no synchronization of its own.
     */
    public final Map<Class<? extends Response>, ParserAPI> parsers = new HashMap<>();

    public JsonParserDispatcher(JsonMapper jsonMapper) {
        parsers.put(CasRegisterResponse.class, new RegisterResponseJsonParser(jsonMapper));
        parsers.put(CasConfigurationResponse.class, new ConfigurationResponseJsonParser(jsonMapper));
        parsers.put(EtpConfigurationResponse.class, new EtpConfigurationResponseJsonParser(jsonMapper));
        parsers.put(CasAuthorizeResponse.class, new AuthorizeResponseJsonParser(jsonMapper));
        parsers.put(CasRotateKeyResponse.class, new RotateKeyResponseJsonParser(jsonMapper));
        parsers.put(TestOffNetResponse.class, new TestOffNetResponseJsonParser(jsonMapper));
        // Error bodies go through the same dispatch, keyed by the nested ErrorResponse class.
        parsers.put(AkamaiException.ErrorResponse.class, new ErrorResponseJsonParser(jsonMapper));
    }

    @Override
    public Response parseResponse(Class<? extends Response> responseType, String input) throws ProtocolException {
        // A null responseType matches no entry and reaches the throw below.
        ParserAPI parser = parsers.get(responseType);
        if (parser == null) {
            throw new IllegalArgumentException("Invalid responseType " + responseType);
        }
        // The chosen parser gets the same responseType, so it can check the class again itself.
        return parser.parseResponse(responseType, input);
    }
}
