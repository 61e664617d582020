/*
 * Checks that the JSON request builders turn request objects into HttpRequests. The URL is the
 * settings' base URL plus the request path, and the body uses snake_case keys. Signed requests
 * carry an X-AKAM-ETPC-ICV header, which assertSigned recomputes on its own as HMAC-SHA256 over
 * the path followed by the body. The tests also check that a builder refuses a request class or
 * key type it does not take.
 */
package com.melvinor.akamai.protocol.wirerepresentation.json.request;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melvinor.akamai.protocol.CasRegisterRequest;
import com.melvinor.akamai.protocol.CasReportRequest;
import com.melvinor.akamai.protocol.impl.AuthenticationCredential;
import com.melvinor.akamai.protocol.impl.RegisteredCustomerRequest;

import app.agent.http.client.HttpRequest;
import app.config.policy.MacState;
import app.core.protocol.errors.ProtocolException;
import app.core.protocol.settings.ProtocolSettings;

import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class RequestBuildersTest {
    static final ProtocolSettings S = new ProtocolSettings("http://127.0.0.1:8080");
    static final ObjectMapper M = new ObjectMapper();
    /**
     * The credential carries the key Base64-encoded, while assertSigned signs with the raw bytes
     * of "secret". A matching header therefore shows the builder decodes the key before signing.
     */
    static final String KEY = Base64.getEncoder().encodeToString("secret".getBytes(UTF_8));

    @Test
    public void registerRequest() throws Exception {
        CasRegisterRequest r = new CasRegisterRequest();
        r.subscriberId = "c1";
        r.softwareVersion = "1.0";
        r.entitlementCode = "E";
        r.timestamp = 42;
        r.macAddress = "m";
        r.clientType = "android";
        r.fname = "Ann";
        // A last name made of one space leaves the nested user object with only fname and os. The
        // device name, never set, goes out as an empty string, and the timestamp 42 is sent as the
        // string "42".
        r.lname = " ";
        r.osVersion = "14";
        HttpRequest h = new RegisterRequestJsonBuilder().asHttpRequest(r, S);
        assertEquals("POST http://127.0.0.1:8080/register application/json",
                h.method + " " + h.url + " " + h.headers.get("Content-Type"));
        Map<?, ?> body = M.readValue(h.getBody(), Map.class);
        // user_id holds JSON text, so it is parsed a second time. It is removed first so the rest
        // of the body can be compared as a whole map.
        assertEquals(Map.of("fname", "Ann", "os", "14"), M.readValue((String) body.remove("user_id"), Map.class));
        assertEquals(Map.of("customer_id", "c1", "software_version", "1.0", "entitlement", "E", "timestamp", "42",
                "device_name", "", "mac_addr", "m", "client_type", "android"), body);
        // Giving the register builder a report request throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> new RegisterRequestJsonBuilder().asHttpRequest(new CasReportRequest(null), S));
    }

    @Test
    public void signedRequests() throws Exception {
        CasReportRequest r = new CasReportRequest(new AuthenticationCredential("k1", "hmac_sha_256", KEY));
        r.customerId = "c1";
        r.deviceId = "d1";
        r.softwareVersion = "1.0";
        r.configVersion = "7";
        r.nonce = "n";
        r.alerts = new CasReportRequest.AlertReportData();
        r.alerts.error = "e";
        r.stats = new CasReportRequest.StatReportData();
        r.stats.dur = 60;
        r.stats.data.reqs = 3;
        HttpRequest h = new ReportRequestJsonBuilder(new MacState()).asHttpRequest(r, S);
        assertSigned(h, "/report");
        // Fields that were never set still appear as 0 (ts, offnet_time, avg_dns, blocks). The
        // credential's key id is sent as "kid", and the key itself is not in the body.
        assertEquals(Map.of("customer_id", "c1", "device_id", "d1", "software_version", "1.0", "config_version", "7",
                "kid", "k1", "nonce", "n", "alerts", Map.of("ts", 0, "error", "e"), "stats", Map.of("ts", 0, "dur", 60,
                        "data", Map.of("offnet_time", 0, "avg_dns", 0, "reqs", 3, "blocks", 0))),
                M.readValue(h.getBody(), Map.class));

        // A bare request with only a path and a credential is signed by the same path-plus-body
        // rule.
        RegisteredCustomerRequest c = new RegisteredCustomerRequest("/configure", r.authCredential);
        assertSigned(new RegisteredCustomerRequestJsonBuilder(new MacState()).asHttpRequest(c, S), "/configure");
        // A credential of type hmac_sha_1 is refused with ProtocolException rather than signed.
        RegisteredCustomerRequest bad = new RegisteredCustomerRequest("/configure", new AuthenticationCredential("k1", "hmac_sha_1", KEY));
        assertThrows(ProtocolException.class, () -> new RegisteredCustomerRequestJsonBuilder(new MacState()).asHttpRequest(bad, S));
    }

    private static void assertSigned(HttpRequest h, String path) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("secret".getBytes(UTF_8), "HmacSHA256"));
        // The MAC input is the path followed directly by the exact body text, with no separator.
        // For example, "/report" is joined straight onto the body's opening brace.
        String icv = Base64.getEncoder().encodeToString(mac.doFinal((path + h.getBody()).getBytes(UTF_8)));
        assertEquals(S.baseUrl + path, h.url.toString());
        assertEquals(icv, h.headers.get("X-AKAM-ETPC-ICV"));
    }
}
