package agent.connectivity.v4;

import app.config.policy.Context2;
import app.service.account.PreferencesManager;

/** Writes changed stored preferences into the settings. */
public class ContextListener implements PreferencesManager.Listener {
    public final Context2 context;

    public ContextListener(Context2 context) {
        this.context = context;
    }
}
