package agent.connectivity.v4;

import app.config.policy.ConfigKey;
import app.config.policy.Context2;
import app.service.account.PreferencesManager;

import java.util.Map;

/** Writes changed stored preferences, keyed by their stored names, into the settings. */
public class ContextListener implements PreferencesManager.Listener {
    public final Context2 context;

    public ContextListener(Context2 context) {
        this.context = context;
    }

    @Override
    public void onObjectChanged(Map<String, Object> preferences) {
        for (ConfigKey key : ConfigKey.values()) {
            Object value = preferences.get(key.prefKey);
            if (value instanceof Boolean) {
                context.setBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                context.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                context.setLong(key, (Long) value);
            } else if (value instanceof String) {
                context.setString(key, (String) value);
            }
        }
    }
}
