package com.melvinor.akamai.protocol;

import com.melvinor.akamai.protocol.impl.Response;

import app.config.json.JsonNode;

/**
 * The new key, a node with key_id, key_type and key.
 */
public class CasRotateKeyResponse extends Response {
    public JsonNode auth_credential;
}
