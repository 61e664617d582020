package app.service.events;

import app.config.policy.LoggerFactory;

import org.slf4j.Logger;

/** Records agent events (e.g. 1003 protected, 1004 unprotected) with the time they happened. */
public class EventLogger {
    public static final Logger LOG = LoggerFactory.INSTANCE.loggerFactory.getLogger(EventLogger.class.getSimpleName());

    public void logEvent(long timeMillis, int eventCode) {
        LOG.info("Event {} at {}", eventCode, timeMillis);
    }

    public void logEvent(long timeMillis, String event) {
        LOG.info("Event \"{}\" at {}", event, timeMillis);
    }
}
