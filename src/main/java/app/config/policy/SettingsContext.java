/*
 * Adapts CachedPreferences to the agent's ConfigKey settings. Each accessor turns the key into its
 * prefKey and calls the store with a fixed fallback: false, 0, 0L or null. The set, setFlag,
 * isSet, hasKey and hasValue forms forward to their put, get or contains counterparts. Proxy
 * forwarding is the only value read from the global config instead of the store.
 */
package app.config.policy;

import app.agent.core.AppSettings;

import com.mobophiles.common.config.MoboConfigInstance;

import java.util.Set;

/**
 * The agent's settings by ConfigKey over CachedPreferences: a stored value, else the key's
 * default, else false, 0 or null.
 */
public class SettingsContext implements AppSettings {
    public final CachedPreferences prefs;

    public SettingsContext(CachedPreferences prefs) {
        this.prefs = prefs;
    }

    /** Data-compression forwarding: no key stores the user's choice, so the config's default for it holds. */
    @Override
    public boolean isProxyEnabled() {
        return MoboConfigInstance.get().getGlobal().getDcpForwardingEnabledDefaultUserSetting();
    }

    @Override
    public boolean getBoolean(ConfigKey key) {
        // false is passed as the fallback for a key the store does not hold.
        return prefs.getBoolean(key.prefKey, false);
    }

    @Override
    public void putBoolean(ConfigKey key, boolean value) {
        prefs.putBoolean(key.prefKey, value);
    }

    @Override
    public void setBoolean(ConfigKey key, boolean value) {
        putBoolean(key, value);
    }

    @Override
    public void setFlag(ConfigKey key, boolean value) {
        putBoolean(key, value);
    }

    @Override
    public boolean isSet(ConfigKey key) {
        return getBoolean(key);
    }

    @Override
    public String getString(ConfigKey key) {
        // Returns null when nothing is found, so callers must check the result before using it.
        return prefs.getString(key.prefKey, null);
    }

    @Override
    public void putString(ConfigKey key, String value) {
        prefs.putString(key.prefKey, value);
    }

    @Override
    public void setString(ConfigKey key, String value) {
        putString(key, value);
    }

    @Override
    public long getLong(ConfigKey key) {
        return prefs.getLong(key.prefKey, 0L);
    }

    @Override
    public void putLong(ConfigKey key, long value) {
        prefs.putLong(key.prefKey, value);
    }

    @Override
    public void setLong(ConfigKey key, long value) {
        putLong(key, value);
    }

    @Override
    public int getInt(ConfigKey key) {
        return prefs.getInt(key.prefKey, 0);
    }

    @Override
    public void putInt(ConfigKey key, int value) {
        prefs.putInt(key.prefKey, value);
    }

    @Override
    public Set<String> getStringSet(ConfigKey key) {
        // The fallback is null, not an empty set, so callers that iterate the result need a value
        // to be present.
        return prefs.getStringSet(key.prefKey, null);
    }

    @Override
    public void setStringSet(ConfigKey key, Set<String> value) {
        prefs.putStringSet(key.prefKey, value);
    }

    @Override
    public void remove(ConfigKey key) {
        prefs.remove(key.prefKey);
    }

    @Override
    public boolean contains(ConfigKey key, boolean alsoInCache) {
        return prefs.hasPreference(key.prefKey, alsoInCache);
    }

    @Override
    public boolean hasKey(ConfigKey key, boolean alsoInCache) {
        return contains(key, alsoInCache);
    }

    @Override
    public boolean hasValue(ConfigKey key) {
        // This is contains with alsoInCache set to true, so a default alone also counts as a
        // value.
        return contains(key, true);
    }

    @Override
    public boolean isReportingEnabled() {
        return getBoolean(ConfigKey.POST_USAGE_STATS);
    }

    @Override
    public boolean isDebugEnabled() {
        String mode = getString(ConfigKey.DEBUG_MODE);
        // Nothing stored or "0" (NONE) gives false. "1" (LOG) or "2" (TRACE) gives true.
        return mode != null && !mode.equals("0");
    }

    @Override
    public void setCurrentTimestamp(ConfigKey key) {
        // Stores wall-clock time, so a change to the device clock can put stored stamps out of
        // order.
        putLong(key, System.currentTimeMillis());
    }
}
