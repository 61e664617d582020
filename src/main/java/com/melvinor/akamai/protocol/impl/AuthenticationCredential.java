package com.melvinor.akamai.protocol.impl;

/**
 * The key that signs authenticated requests: its id (sent as "kid"), its type and the Base64 key.
 */
public class AuthenticationCredential {
    public final String keyId;
    public final String keyType;
    public final String key;

    public AuthenticationCredential(String keyId, String keyType, String key) {
        this.keyId = keyId;
        this.keyType = keyType;
        this.key = key;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getKeyType() {
        return keyType;
    }

    public String getKey() {
        return key;
    }
}
