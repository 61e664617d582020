package agent.connectivity.v4;

import app.core.db.ObjectDatabase;
import app.service.ManagerService;
import app.service.account.AccountManager;
import app.service.account.PreferencesManager;

/**
 * Where an initialized client's parts are attached; nothing reads them back. Never blocked, so
 * too many unexpected restarts always disable the client.
 */
public class LifecycleRegistry {
    public boolean isBlocked() {
        return false;
    }

    public void attachDatabase(ObjectDatabase database) {
    }

    public void attachAccountManager(AccountManager accountManager) {
    }

    public void attachPreferences(PreferencesManager preferences) {
    }

    public void attachManagerService(ManagerService managerService) {
    }
}
