package app.agent.core;

import app.config.policy.Context2;

/** The settings, with whether the data-compression proxy is switched on. */
public interface AppSettings extends Context2 {
    boolean isProxyEnabled();
}
