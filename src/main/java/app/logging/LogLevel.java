package app.logging;

/** Log levels, most detailed first. */
public enum LogLevel {
    TRACE, DEBUG, INFO, WARN, ERROR
}
