/*
 * Stand-in for the authorization service: the sign-in service that the VPN controller registers,
 * configures and authorizes with (JSON over HTTP POST, see BaseVpnController and the request
 * builders). Listens on 127.0.0.1 only.
 */
package app.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers each request from what it carries: /register issues a device id and key for a non-empty
 * entitlement; /configure, /authorize, /rotate_key, /report and /test_offnet must be signed with
 * the key named by "kid" (X-AKAM-ETPC-ICV, HMAC-SHA256 of path plus body). The off-net test
 * answers on-net when the request came through a proxy of the protected network, which adds a
 * Forwarded header. A refused request gets 403 (register), 401 (signature) or 400 with {"error": ...}.
 */
public class AuthServiceStub implements AutoCloseable {
    static final ObjectMapper JSON = new ObjectMapper();

    /** A registered device and its current key. */
    static class Device {
        String id;
        String entitlement;
        String keyId;
        byte[] key;
    }

    public final HttpServer server;
    /** Devices by their key's id. */
    final Map<String, Device> devices = new ConcurrentHashMap<>();
    final AtomicInteger count = new AtomicInteger();
    final SecureRandom random = new SecureRandom();

    public AuthServiceStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, Object> answer = new LinkedHashMap<>();
        int status = 200;
        try {
            JsonNode request = JSON.readTree(body);
            if (path.equals("/register")) {
                register(request, answer);
            } else {
                Device device = devices.get(request.path("kid").asText());
                if (device == null || !device.id.equals(request.path("device_id").asText())
                        || !sign(device.key, path + body).equals(exchange.getRequestHeaders().getFirst("X-AKAM-ETPC-ICV"))) {
                    status = 401;
                    answer.put("error", "bad_signature");
                } else if (path.equals("/configure")) {
                    answer.put("config_version", "1");
                    answer.put("profile_id", "profile-" + device.id);
                    answer.put("dns_hosts_v4", List.of("127.0.0.1"));
                    answer.put("dns_hosts_v6", List.of("::1"));
                    answer.put("dns_test", List.of("etpa.test"));
                    answer.put("user_control", "Enable");
                } else if (path.equals("/authorize")) {
                    answer.put("token", UUID.randomUUID().toString());
                    answer.put("username", device.entitlement);
                    answer.put("account_id", "account-" + device.id);
                    answer.put("account_name", device.entitlement);
                } else if (path.equals("/rotate_key")) {
                    devices.remove(device.keyId);
                    answer.put("auth_credential", issueKey(device));
                } else if (path.equals("/test_offnet")) {
                    answer.put("on_net", exchange.getRequestHeaders().containsKey("Forwarded"));
                } else if (!path.equals("/report")) {
                    status = 404;
                    answer.put("error", "unknown_request");
                }
            }
        } catch (IllegalArgumentException e) {
            status = 403;
            answer.put("error", e.getMessage());
        } catch (Exception e) {
            status = 400;
            answer.put("error", String.valueOf(e));
        }
        byte[] out = JSON.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    void register(JsonNode request, Map<String, Object> answer) {
        String entitlement = request.path("entitlement").asText();
        if (entitlement.isEmpty()) {
            throw new IllegalArgumentException("invalid_entitlement");
        }
        Device device = new Device();
        device.id = "device-" + count.incrementAndGet();
        device.entitlement = entitlement;
        answer.put("device_id", device.id);
        answer.put("auth_credential", issueKey(device));
    }

    Map<String, String> issueKey(Device device) {
        device.keyId = "key-" + count.incrementAndGet();
        device.key = new byte[32];
        random.nextBytes(device.key);
        devices.put(device.keyId, device);
        return Map.of("key_id", device.keyId, "key_type", "hmac_sha_256", "key", Base64.getEncoder().encodeToString(device.key));
    }

    static String sign(byte[] key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
