package com.mobophiles.common.config;

/** An authorization provider and the mDNS service that marks its local network. */
public class AuthProviderConfig {

    private String[] onNetBlockingServiceNames = new String[0];
    private String onNetBlockingServiceType;
    private String onNetBlockingServiceDomain;
    private String onNetBlockingTXTKey;
    /** The base URL of the provider's authorization service. */
    private String serviceUrl;

    public String[] getOnNetBlockingServiceNames() {
        return onNetBlockingServiceNames;
    }

    public String getOnNetBlockingServiceType() {
        return onNetBlockingServiceType;
    }

    public String getOnNetBlockingServiceDomain() {
        return onNetBlockingServiceDomain;
    }

    public String getOnNetBlockingTXTKey() {
        return onNetBlockingTXTKey;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }
}
