package app.config.policy;

import android.os.Looper;

import org.slf4j.Logger;

/**
 * Build-time switches and soft assertions. A failed check logs an error and returns; it throws
 * only when {@link #failOnError} is set.
 */
public final class BuildFlags {
    public static boolean DEBUG = false;
    public static boolean debug = DEBUG;
    public static boolean enabled = false;
    public static boolean failOnError = false;

    private BuildFlags() {
    }

    private static Logger log() {
        return LoggerFactory.INSTANCE.loggerFactory.getLogger(BuildFlags.class.getSimpleName());
    }

    public static void check(boolean condition, String message) {
        if (!condition) {
            log().error("Check failed: {}", message);
            if (failOnError) {
                throw new IllegalStateException(message);
            }
        }
    }

    public static void check(boolean condition) {
        check(condition, "condition is false");
    }

    public static void checkState(boolean condition) {
        check(condition, "bad state");
    }

    public static void checkArgument(boolean condition, String message) {
        check(condition, message);
    }

    public static void checkWithMessage(boolean condition, String message) {
        check(condition, message);
    }

    public static void verify(boolean condition) {
        check(condition, "verification failed");
    }

    /** Status changes are logged at warn instead of info. */
    public static boolean isVerbose() {
        return DEBUG;
    }

    public static boolean isLocalServicesDisabled() {
        return false;
    }

    /** True off Android's main thread. */
    public static boolean isBackgroundThread() {
        return Looper.myLooper() != Looper.getMainLooper();
    }
}
