package com.melvinor.akamai.protocol;

import com.melvinor.akamai.protocol.impl.Response;

import app.config.json.JsonNode;

/**
 * The registered device's id and its issued key, a node with key_id, key_type and key that
 * JsonResponseParser.parseAuthenticationCredential reads.
 */
public class CasRegisterResponse extends Response {
    public String device_id;
    public JsonNode auth_credential;
}
