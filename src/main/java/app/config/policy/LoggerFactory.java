package app.config.policy;

import app.logging.LogLevel;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * The one way the agent reaches its loggers. {@code loggerFactory}, {@code backend} and
 * {@code slf4jFactory} all hand out slf4j loggers; the backend also reports the current level.
 */
public enum LoggerFactory {
    INSTANCE;

    public final Backend backend = new Backend();
    public final ILoggerFactory loggerFactory = backend;
    public final ILoggerFactory slf4jFactory = org.slf4j.LoggerFactory.getILoggerFactory();

    /** A logger for one object, such as a numbered connection. */
    public Logger createLogger(String name) {
        return backend.getLogger(name);
    }

    /** Names the process whose log this is ("cache", "cache_pid42"). */
    public void setLogName(String name) {
        backend.logName = name;
    }

    public static final class Backend implements ILoggerFactory {
        public volatile String logName = "agent";

        @Override
        public Logger getLogger(String name) {
            return org.slf4j.LoggerFactory.getLogger(name);
        }

        /** The most detailed level the process log has enabled. */
        public LogLevel getLevel() {
            Logger log = org.slf4j.LoggerFactory.getLogger(logName);
            if (log.isTraceEnabled()) {
                return LogLevel.TRACE;
            } else if (log.isDebugEnabled()) {
                return LogLevel.DEBUG;
            } else if (log.isInfoEnabled()) {
                return LogLevel.INFO;
            } else if (log.isWarnEnabled()) {
                return LogLevel.WARN;
            }
            return LogLevel.ERROR;
        }
    }
}
