package com.melvinor.akamai.protocol.impl;

import app.core.protocol.settings.ProtocolSettings;

/**
 * A signed request from a registered device (configure, authorize, rotate key, off-net test),
 * sent to the path it is made with.
 */
public class RegisteredCustomerRequest extends AuthenticatedRequest {
    public final String path;
    public String customerId;
    public String deviceId;
    public String softwareVersion;
    public String configVersion;
    public String nonce;

    public RegisteredCustomerRequest(String path, AuthenticationCredential authCredential) {
        super(authCredential);
        this.path = path;
    }

    @Override
    public String getRequestPath(ProtocolSettings protocolSettings) {
        return path;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getConfigVersion() {
        return configVersion;
    }

    public String getNonce() {
        return nonce;
    }
}
