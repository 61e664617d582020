package agent.common;

import android.content.Context;
import android.content.pm.PackageManager;

import app.config.policy.LoggerFactory;

import com.mobophiles.common.config.MoboConfigInstance;

import org.slf4j.Logger;

/**
 * The trial runs for the config's free period (milliseconds) from the time Android stored as the
 * agent's first install; after that it has expired. Nothing the agent stores or starts moves
 * either date, and an install time that cannot be read counts as expired.
 */
public class TrialManager {
    public static final Logger LOG = LoggerFactory.INSTANCE.loggerFactory.getLogger(TrialManager.class.getSimpleName());
    public final Context context;

    public TrialManager(Context context) {
        this.context = context;
    }

    public boolean isTrialExpired() {
        long installed;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            LOG.error("Trial: no install time for {}", context.getPackageName());
            return true;
        }
        return System.currentTimeMillis() - installed >= MoboConfigInstance.get().getGlobal().getFreePeriod();
    }
}
