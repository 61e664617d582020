package app.service;

import android.os.Build;

/** The line the client logs when it starts. */
public final class StartupInfo {
    private StartupInfo() {
    }

    public static String getStartupBanner() {
        return "==== Client starting: Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + "), pid " + android.os.Process.myPid() + " ====";
    }
}
