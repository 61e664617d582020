package com.melvinor.akamai.protocol.impl;

import app.core.protocol.settings.ProtocolSettings;

/**
 * A request of the authorization protocol. Its path is both the URL path and the start of the
 * signed text.
 */
public abstract class Request {

    public abstract String getRequestPath(ProtocolSettings protocolSettings);
}
