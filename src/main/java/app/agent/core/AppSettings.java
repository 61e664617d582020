package app.agent.core;

import app.config.policy.Context2;

/** The settings with the local proxy's switch. */
public interface AppSettings extends Context2 {

    boolean isProxyEnabled();
}
