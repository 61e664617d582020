/*
 * Holds the preferences and account managers, creating each one only when initialize() is asked
 * to. The getters return whatever is held, so they give null before initialize, for a manager
 * whose flag was false, and after deinitialize, which drops both references.
 */
package app.core.db;

import app.service.account.AccountManager;
import app.service.account.PreferencesManager;

import com.mobophiles.common.config.GlobalConfig;

/** The client's object database: the stored preferences and the accounts. */
public class ObjectDatabase {
    public PreferencesManager preferencesManager;
    public AccountManager accountManager;

    public void initialize(boolean createPreferences, boolean createAccounts, GlobalConfig config) {
        if (createPreferences) {
            preferencesManager = new PreferencesManager();
        }
        if (createAccounts) {
            accountManager = new AccountManager();
        }
    }

    public PreferencesManager getPreferencesManager() {
        return preferencesManager;
    }

    public AccountManager getAccountManager() {
        return accountManager;
    }

    public void deinitialize() {
        preferencesManager = null;
        accountManager = null;
    }
}
