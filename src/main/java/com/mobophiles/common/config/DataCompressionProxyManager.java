package com.mobophiles.common.config;

import app.agent.core.errors.NetworkException;

/** Holds the data-compression proxy the client forwards to, once one is known. */
public class DataCompressionProxyManager {
    public volatile DataCompressionProxyForwardingConfig config;

    public DataCompressionProxyForwardingConfig getDcpConfig() throws NetworkException {
        DataCompressionProxyForwardingConfig current = config;
        if (current == null) {
            throw new NetworkException("No data compression proxy configured");
        }
        return current;
    }
}
