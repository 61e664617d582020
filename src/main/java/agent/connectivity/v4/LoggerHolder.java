/*
 * Singleton enum that gives callers a shared logger and one lock object to synchronize on.
 */
package agent.connectivity.v4;

import app.config.policy.LoggerFactory;

import org.slf4j.Logger;

public enum LoggerHolder {
    INSTANCE;

    public static final Logger LOG = LoggerFactory.INSTANCE.loggerFactory.getLogger(LoggerHolder.class.getSimpleName());
    public final Object lock = new Object();

    LoggerHolder() {
    }
}
