package app.core.db.prefs;

import app.service.account.PreferencesManager;

import java.util.Map;

/** The last stored preferences object read from its manager. */
public class PreferencesCache implements PreferencesObserver {
    public final PreferencesManager source;
    public Map<String, Object> value;

    public PreferencesCache(PreferencesManager source) {
        this.source = source;
    }
}
