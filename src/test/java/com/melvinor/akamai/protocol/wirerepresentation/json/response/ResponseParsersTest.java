/*
 * Tests each JSON response parser through a single helper. Besides parsing, the helper checks that
 * the parser refuses a class other than its own and reports truncated JSON as ProtocolException.
 * Each test then reads back one or two fields.
 */
package com.melvinor.akamai.protocol.wirerepresentation.json.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.melvinor.akamai.exception.AkamaiException;
import com.melvinor.akamai.protocol.CasAuthorizeResponse;
import com.melvinor.akamai.protocol.CasConfigurationResponse;
import com.melvinor.akamai.protocol.CasRegisterResponse;
import com.melvinor.akamai.protocol.CasRotateKeyResponse;
import com.melvinor.akamai.protocol.TestOffNetResponse;
import com.melvinor.akamai.protocol.etp.EtpConfigurationResponse;
import com.melvinor.akamai.protocol.impl.AuthenticationCredential;
import com.melvinor.akamai.protocol.impl.Response;
import com.melvinor.akamai.protocol.wirerepresentation.ParserAPI;

import app.config.json.JsonMapper;
import app.core.protocol.errors.ProtocolException;

import java.util.List;

import org.junit.Test;

public class ResponseParsersTest {
    /**
     * JUnit creates a new instance for every test, so each test gets its own mapper.
     */
    final JsonMapper m = new JsonMapper();

    /** Parses json as type; the parser refuses another class and wraps malformed JSON. */
    @SuppressWarnings("unchecked")
    private <T extends Response> T parse(ParserAPI p, Class<T> type, String json) throws Exception {
        // EtpConfigurationResponse serves as the wrong class for every parser here. This helper
        // could not test a parser for that type, because it would expect its own class to be
        // refused.
        assertThrows(IllegalArgumentException.class, () -> p.parseResponse(EtpConfigurationResponse.class, json));
        // Removing the last character, the closing brace in every input here, makes the JSON
        // malformed.
        assertThrows(ProtocolException.class, () -> p.parseResponse(type, json.substring(0, json.length() - 1)));
        // parseResponse is typed to return a Response, so the result is cast to the requested
        // type.
        return (T) p.parseResponse(type, json);
    }

    @Test
    public void authorize() throws Exception {
        // "extra" matches no field, and parsing still succeeds, so unknown keys are ignored.
        CasAuthorizeResponse r = parse(new AuthorizeResponseJsonParser(m), CasAuthorizeResponse.class, "{\"token\":\"t\",\"extra\":1}");
        assertEquals("t", r.token);
    }

    @Test
    public void configuration() throws Exception {
        CasConfigurationResponse r = parse(new ConfigurationResponseJsonParser(m), CasConfigurationResponse.class,
                "{\"config_version\":\"7\",\"allowed_hosts\":[\"a\"],\"dns_test\":[\"t\"]}");
        // The list prints as "[a]". dns_test is parsed but not checked.
        assertEquals("7 [a]", r.config_version + " " + r.allowed_hosts);
    }

    @Test
    public void error() throws Exception {
        AkamaiException.ErrorResponse r = parse(new ErrorResponseJsonParser(m), AkamaiException.ErrorResponse.class, "{\"error\":\"denied\"}");
        assertEquals("denied", r.error);
    }

    @Test
    public void registerAndCredential() throws Exception {
        JsonResponseParser p = new RegisterResponseJsonParser(m);
        CasRegisterResponse r = parse(p, CasRegisterResponse.class,
                "{\"device_id\":\"d1\",\"auth_credential\":{\"key_id\":\"k1\",\"key_type\":\"hmac_sha_256\",\"key\":\"a2V5\"}}");
        // auth_credential stays raw in the response and only becomes a credential through a second
        // call on the same parser. The key comes back as the same string it was given.
        AuthenticationCredential c = p.parseAuthenticationCredential(r.auth_credential);
        assertEquals(List.of("d1", "k1", "hmac_sha_256", "a2V5"), List.of(r.device_id, c.getKeyId(), c.getKeyType(), c.getKey()));
    }

    @Test
    public void rotateKey() throws Exception {
        CasRotateKeyResponse r = parse(new RotateKeyResponseJsonParser(m), CasRotateKeyResponse.class, "{\"auth_credential\":{\"key_id\":\"k2\"}}");
        // The rotate-key response keeps the credential as a map under its JSON names, and only
        // key_id is present here.
        assertEquals("k2", r.auth_credential.get("key_id"));
    }

    @Test
    public void testOffNet() throws Exception {
        // A JSON boolean maps directly onto the on_net field.
        assertTrue(parse(new TestOffNetResponseJsonParser(m), TestOffNetResponse.class, "{\"on_net\":true}").on_net);
    }
}
