/*
 * Turns a CasRegisterRequest into an unsigned JSON request: it fills the top-level fields and
 * hands the object to the parent's makeRequest. The "user_id" field is not a nested object but a
 * string holding serialized JSON. That string is built from the optional name, device-model and OS
 * fields, each included only when it has text.
 */
package com.melvinor.akamai.protocol.wirerepresentation.json.request;

import com.melvinor.akamai.protocol.CasRegisterRequest;
import com.melvinor.akamai.protocol.impl.Request;

import app.config.policy.Charsets;
import app.agent.http.client.HttpRequest;
import app.core.protocol.errors.ProtocolException;
import app.core.protocol.settings.ProtocolSettings;

import java.util.HashMap;

import org.json.simple.JSONObject;

/**
 * JsonRequestBuilder for {@link com.melvinor.akamai.protocol.CasRegisterRequest}
 */
public class RegisterRequestJsonBuilder extends JsonRequestBuilder {

    /**
     * Constructs "user_id" value to put in register request
     */
    private String getUserIdString(final CasRegisterRequest request) {
        // A JSONObject is used through its HashMap type. Keys are added only for fields with text,
        // so a request with none of them yields the string "{}".
        final HashMap userIdJsonObject = new JSONObject();

        if (Charsets.hasText(request.getFname())) {
            userIdJsonObject.put("fname", request.getFname());
        }
        if (Charsets.hasText(request.getLname())) {
            userIdJsonObject.put("lname", request.getLname());
        }
        if (Charsets.hasText(request.getDeviceModel())) {
            userIdJsonObject.put("device", request.getDeviceModel());
        }
        if (Charsets.hasText(request.getOsVersion())) {
            userIdJsonObject.put("os", request.getOsVersion());
        }

        // Serializes the map to text. For example, fname "Ann" and os "14" give a string
        // containing "fname":"Ann" and "os":"14", with key order set by the map rather than by
        // insertion.
        return JSONObject.toJSONString(userIdJsonObject);
    }

    @Override
    public HttpRequest asHttpRequest(final Request request, ProtocolSettings protocolSettings) throws ProtocolException {
        // Checks the type before the cast below, so a wrong request type fails with a message
        // naming it.
        if (!(request instanceof CasRegisterRequest)) {
            throw new IllegalArgumentException("Invalid request type given " + request);
        }
        CasRegisterRequest casRequest = (CasRegisterRequest) request;
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("customer_id", casRequest.getSubscriberId());
        jsonObject.put("software_version", casRequest.getSoftwareVersion());
        jsonObject.put("entitlement", casRequest.getEntitlementCode());
        jsonObject.put("timestamp", casRequest.getTimestampString());
        String deviceName = casRequest.getDeviceName();
        // A null device name is sent as an empty string, so this key always carries a string. The
        // other fields are put as returned, null included.
        jsonObject.put("device_name", deviceName == null ? "" : deviceName);
        jsonObject.put("mac_addr", casRequest.getMacAddress());
        // The serialized text is stored as a string value, so it is escaped again inside the outer
        // JSON.
        jsonObject.put("user_id", getUserIdString(casRequest));
        jsonObject.put("client_type", casRequest.getClientType());
        return makeRequest(casRequest, jsonObject, protocolSettings);
    }
}
