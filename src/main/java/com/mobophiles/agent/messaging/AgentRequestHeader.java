package com.mobophiles.agent.messaging;

/** The headers of a management console request, each with its name on the wire. */
public enum AgentRequestHeader {
    AGENT_GUID("agent-guid"),
    AGENT_VERSION("agent-version"),
    AGENT_BUILD("agent-build"),
    AGENT_LICENSE_INFO("agent-license-info"),
    CONTENT_TYPE("content-type"),
    CONTENT_LENGTH("content-length");

    private final String token;

    AgentRequestHeader(String token) {
        this.token = token;
    }

    /** The header name. */
    public String getToken() {
        return token;
    }
}
