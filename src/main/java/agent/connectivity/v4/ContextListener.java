package agent.connectivity.v4;

import app.config.policy.AgentSettings;
import app.service.account.PreferencesManager;

/** Listens for changes of the stored preferences, for the settings; nothing changes them here. */
public class ContextListener implements PreferencesManager.Listener {
    public ContextListener(AgentSettings context) {
    }
}
