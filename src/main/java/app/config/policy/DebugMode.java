package app.config.policy;

/** Debug modes, stored under DEBUG_MODE as their ordinal. */
public enum DebugMode {
    NONE, LOG, TRACE
}
