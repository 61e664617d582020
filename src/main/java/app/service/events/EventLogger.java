package app.service.events;

/** Records the agent's events with their time. */
public interface EventLogger {
    void logEvent(long time, String text);

    void logEvent(long time, int code);
}
