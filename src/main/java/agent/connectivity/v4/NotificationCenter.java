package agent.connectivity.v4;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.mobophiles.common.config.LocalizedTextConfig;
import com.mobophiles.common.config.LocalizedTextConfig.CustomizableStrings;

import app.R;
import app.agent.platform.vpn.ResponseParser;
import app.config.policy.AgentSettings;
import app.config.policy.LoggerFactory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * The agent's notifications on Android: shown and cancelled by id on one channel through the
 * NotificationManager, with texts whose placeholders name the app and the connection mode.
 */
public class NotificationCenter extends AbstractRedirector {
    public static final Logger LOG = LoggerFactory.INSTANCE.loggerFactory.getLogger(NotificationCenter.class.getSimpleName());
    public static final String CHANNEL_ID = "status";
    public static final String APP_NAME = "%APP_NAME%";
    public static final String MODE = "%MODE%";

    public final Context context;
    public final NotificationManager notificationManager;

    public NotificationCenter(Context context, AgentSettings settings, ResponseParser connectionModeProvider) {
        super(settings, connectionModeProvider);
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Protection status", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    @Override
    public Map<String, String> getMappings() {
        Map<String, String> mappings = new LinkedHashMap<>();
        mappings.put(APP_NAME, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        mappings.put(MODE, connectionModeProvider.getMode().name());
        return mappings;
    }

    /** The icon is the drawable named by {@code iconName}, else ic_status_disabled. */
    @Override
    public void showNotification(int id, String title, String body, boolean ongoing, boolean alert, String iconName) {
        int icon = iconName == null ? 0 : context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        builder.setSmallIcon(icon != 0 ? icon : R.drawable.ic_status_disabled)
                .setContentTitle(title)
                .setContentText(body)
                .setOngoing(ongoing)
                .setOnlyAlertOnce(!alert);
        LOG.info("Notification {}: {} - {}", id, title, body);
        notificationManager.notify(id, builder.build());
    }

    @Override
    public void cancelNotification(int id) {
        LOG.info("Notification {} cancelled", id);
        notificationManager.cancel(id);
    }

    /** Id 11, the only one shown by id alone: protection is not enabled on this connection. */
    @Override
    public void show(int id) {
        showNotification(id, format(LocalizedTextConfig.get(CustomizableStrings.notifNotEnabledTitle.name())), format(LocalizedTextConfig.get(CustomizableStrings.notifNotEnabledText.name())), true, true);
    }

    /** Logs the proxy's label and mode; the label is all the caller gives of it. */
    @Override
    public void enableProxy(String label, int mode) {
        LOG.info("Proxy enabled: {} (mode {})", label, mode);
    }
}
