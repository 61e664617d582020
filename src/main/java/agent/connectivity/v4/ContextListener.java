package agent.connectivity.v4;

import app.config.policy.Context2;
import app.service.account.PreferencesManager;

/** Listens for changes of the stored preferences, for the settings; nothing changes them here. */
public class ContextListener implements PreferencesManager.Listener {
    public ContextListener(Context2 context) {
    }
}
