package app.agent.core;

import app.config.policy.AgentSettings;

/** The settings with the local proxy's switch. */
public interface AppSettings extends AgentSettings {

    boolean isProxyEnabled();
}
