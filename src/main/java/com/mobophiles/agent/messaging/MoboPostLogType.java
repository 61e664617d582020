package com.mobophiles.agent.messaging;

/** The kinds of log posted to the management console, each keyed by its type string. */
public enum MoboPostLogType {
    AGENT_UTIL("agentUtil"),
    SYSTEM_INFO("systemInfo");

    private final String messageTypeString;

    MoboPostLogType(String messageTypeString) {
        this.messageTypeString = messageTypeString;
    }

    public String getMessageTypeString() {
        return messageTypeString;
    }
}
