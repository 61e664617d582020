package com.mobophiles.agent.messaging;

/** The management console's reply to a request: whether the agent stays enabled. */
public class AgentControlMessage {
    private Boolean isEnabled;

    public Boolean getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(Boolean isEnabled) {
        this.isEnabled = isEnabled;
    }
}
