package agent.connectivity.v4;

import app.core.db.ObjectDatabase;
import app.service.ManagerService;
import app.service.account.AccountManager;
import app.service.account.PreferencesManager;

/**
 * Holds the parts an initialized client hands out. While blocked, too many unexpected restarts
 * do not disable the client.
 */
public class LifecycleRegistry {
    public boolean blocked;
    public ObjectDatabase database;
    public AccountManager accountManager;
    public PreferencesManager preferences;
    public ManagerService managerService;

    public boolean isBlocked() {
        return blocked;
    }

    public void attachDatabase(ObjectDatabase database) {
        this.database = database;
    }

    public void attachAccountManager(AccountManager accountManager) {
        this.accountManager = accountManager;
    }

    public void attachPreferences(PreferencesManager preferences) {
        this.preferences = preferences;
    }

    public void attachManagerService(ManagerService managerService) {
        this.managerService = managerService;
    }
}
