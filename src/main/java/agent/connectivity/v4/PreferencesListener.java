package agent.connectivity.v4;

import app.core.db.prefs.PreferencesObserver;
import app.service.account.PreferencesManager;

import org.slf4j.Logger;

/** Refreshes the cached preferences object when the stored one changes. */
public class PreferencesListener implements PreferencesManager.Listener {
    public final PreferencesObserver observer;
    public final Logger log;

    public PreferencesListener(PreferencesObserver observer, Logger log) {
        this.observer = observer;
        this.log = log;
    }
}
