/*
 * Holds a host and port pair. Both fields are final and set once in the constructor, so an
 * instance can be read from several threads once it is published, as through
 * DataCompressionProxyManager's volatile field.
 */
package com.mobophiles.common.config;

/** Where traffic is forwarded for data compression. */
public class DataCompressionProxyForwardingConfig {
    public final String proxyHostname;
    public final int proxyPort;

    public DataCompressionProxyForwardingConfig(String proxyHostname, int proxyPort) {
        this.proxyHostname = proxyHostname;
        this.proxyPort = proxyPort;
    }

    public String getProxyHostname() {
        return proxyHostname;
    }

    public int getProxyPort() {
        return proxyPort;
    }
}
