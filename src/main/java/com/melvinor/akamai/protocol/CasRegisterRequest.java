/*
 * Holds the fields a device sends to register with an entitlement code, and maps the path to a
 * fixed "/register". It extends Request directly rather than AuthenticatedRequest, so it carries
 * no credential. Each getter returns its field unchanged, except the timestamp, which is returned
 * as text.
 */
package com.melvinor.akamai.protocol;

import com.melvinor.akamai.protocol.impl.Request;

import app.core.protocol.settings.ProtocolSettings;

/**
 * Registers a device with an entitlement code. Not signed: the device has no key yet.
 */
public class CasRegisterRequest extends Request {
    public String subscriberId;
    public String softwareVersion;
    public String entitlementCode;
    public long timestamp;
    public String deviceName;
    public String macAddress;
    public String clientType;
    public String fname;
    public String lname;
    public String deviceModel;
    public String osVersion;

    @Override
    public String getRequestPath(ProtocolSettings protocolSettings) {
        // The settings are ignored: every base URL gets the same path.
        return "/register";
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getEntitlementCode() {
        return entitlementCode;
    }

    /** The timestamp in milliseconds, as text. */
    public String getTimestampString() {
        // Long.toString gives plain decimal text with a leading minus for negatives, so 1500
        // becomes "1500" and an unset timestamp becomes "0".
        return Long.toString(timestamp);
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getClientType() {
        return clientType;
    }

    public String getFname() {
        return fname;
    }

    public String getLname() {
        return lname;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getOsVersion() {
        return osVersion;
    }
}
