package com.mobophiles.agent.messaging.model;

/** The result of an agent utility task, posted as the AGENT_UTIL log. */
public class AgentUtilTaskResult implements Message {
}
