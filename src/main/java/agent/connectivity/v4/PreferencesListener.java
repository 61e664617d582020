package agent.connectivity.v4;

import app.core.db.prefs.PreferencesObserver;
import app.service.account.PreferencesManager;

import org.slf4j.Logger;

/** Listens for changes of the stored preferences object, for the cached one; nothing changes it here. */
public class PreferencesListener implements PreferencesManager.Listener {
    public PreferencesListener(PreferencesObserver observer, Logger log) {
    }
}
