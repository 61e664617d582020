package app.config.policy;

/** Set by unit tests that run parts of the agent without its scheduler or per-connection logs. */
public final class RuntimeMode {
    public static volatile boolean testMode = false;

    private RuntimeMode() {
    }

    public static boolean isTestMode() {
        return testMode;
    }
}
