/*
 * Reacts to SIM changes through the PAUSED_DISALLOWED_SIM flag in settings. A restricted SIM sets
 * the flag, shows a notification if one is configured, and broadcasts an intent for each action
 * the provider lists. The flag keeps later restrictions silent until onSimCleared resets it.
 */
package agent.connectivity.v4;

import android.content.Context;
import android.content.Intent;

import com.mobophiles.common.config.MoboConfigInstance;
import com.mobophiles.common.config.SimRestrictionConfig;

import app.config.policy.ConfigKey;
import app.config.policy.AgentSettings;
import app.config.policy.LoggerFactory;
import app.agent.text.utils.StringUtils;

import org.slf4j.Logger;

public class SimNotifier implements SimListener {
    public static final Logger LOG = LoggerFactory.INSTANCE.loggerFactory.getLogger(SimNotifier.class.getSimpleName());
    public final Context context;
    public final Notifier notificationCenter;
    public final AgentSettings settings;
    public final SimActionProvider actionProvider;

    public SimNotifier(Context context, AgentSettings settings, SimActionProvider actionProvider, Notifier notificationCenter) {
        this.context = context;
        this.settings = settings;
        this.actionProvider = actionProvider;
        this.notificationCenter = notificationCenter;
    }

    @Override
    public void onSimCleared() {
        this.settings.setFlag(ConfigKey.PAUSED_DISALLOWED_SIM, false);
    }

    @Override
    public void onSimRestricted(String operator, String carrierName) {
        // The flag works as a one-time guard: only the first restriction after a clear notifies
        // and broadcasts, and later ones only log.
        if (!this.settings.isSet(ConfigKey.PAUSED_DISALLOWED_SIM)) {
            // The flag is set before any notifying, so it stays set even if the notification or a
            // broadcast throws.
            this.settings.setFlag(ConfigKey.PAUSED_DISALLOWED_SIM, true);
            SimRestrictionConfig simConfig = MoboConfigInstance.get().getGlobal().getSimRestrictionConfig();
            // The notification is shown only when the config exists and both its title and body
            // are non-empty; the broadcasts below are sent either way.
            if (!(simConfig == null || StringUtils.isEmpty(simConfig.getUserNotificationTitle()) || StringUtils.isEmpty(simConfig.getUserNotificationBody()))) {
                this.notificationCenter.showNotification(13, simConfig.getUserNotificationTitle(), simConfig.getUserNotificationBody(), true, true);
            }
            // A single intent is reused and only its action changes for each send, so every
            // receiver gets the same extras.
            Intent simRestricted = new Intent().putExtra("notification_reason", 1).putExtra("network_operator", operator).putExtra("carrier_name", carrierName);
            for (String action : this.actionProvider.getActions()) {
                simRestricted.setAction(action);
                this.context.sendBroadcast(simRestricted);
                LOG.info("Sent notification to " + action + " restricted SIM/CarrierName: " + operator + ", " + carrierName);
            }
            return;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Skipping notification for restricted SIM, already sent " + operator + ", " + carrierName);
        }
    }
}
