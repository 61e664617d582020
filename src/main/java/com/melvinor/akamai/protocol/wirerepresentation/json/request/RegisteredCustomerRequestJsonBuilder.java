/*
 * Builds signed requests for customers that are already registered. asHttpRequest first calls the
 * overridable validate, then makeJson, then the signing makeRequest inherited from
 * JsonAuthenticatedRequestBuilder. A subclass can widen the payload by overriding makeJson and
 * calling this version first, and can narrow the accepted type by overriding validate.
 */
package com.melvinor.akamai.protocol.wirerepresentation.json.request;

import com.melvinor.akamai.protocol.impl.RegisteredCustomerRequest;
import com.melvinor.akamai.protocol.impl.Request;

import app.config.policy.MacHolder;
import app.agent.http.client.HttpRequest;
import app.core.protocol.errors.ProtocolException;
import app.core.protocol.settings.ProtocolSettings;

import org.json.simple.JSONObject;

public class RegisteredCustomerRequestJsonBuilder extends JsonAuthenticatedRequestBuilder {

    public RegisteredCustomerRequestJsonBuilder(MacHolder macHolder) {
        super(macHolder);
    }

    @Override
    public HttpRequest asHttpRequest(Request request, ProtocolSettings protocolSettings) throws ProtocolException {
        // Must run before makeJson, which casts without checking. Skipping it would turn a wrong
        // type into ClassCastException instead of IllegalArgumentException.
        validate(request);
        return makeRequest(request, makeJson(request), protocolSettings);
    }

    /**
     * constructs a json object of the request
     * @param request
     */
    public JSONObject makeJson(Request request) {
        RegisteredCustomerRequest casRequest = (RegisteredCustomerRequest) request;
        final JSONObject jsonObject = new JSONObject();

        jsonObject.put("customer_id", casRequest.getCustomerId());
        jsonObject.put("device_id", casRequest.getDeviceId());
        jsonObject.put("software_version", casRequest.getSoftwareVersion());
        jsonObject.put("config_version", casRequest.getConfigVersion());
        // Sends the key id of the same credential whose key signs the request.
        jsonObject.put("kid", casRequest.getAuthCredential().getKeyId());
        jsonObject.put("nonce", casRequest.getNonce());

        return jsonObject;
    }

    /**
     * Throws {@link IllegalArgumentException} if request instance is invalid.
     */
    public void validate(Request request) {
        // Accepts subclasses of RegisteredCustomerRequest, since this uses instanceof.
        if (!(request instanceof RegisteredCustomerRequest)) {
            throw new IllegalArgumentException("Invalid request type given " + request);
        }
    }
}
