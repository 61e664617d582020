package app.config.policy;

import java.util.Set;

/**
 * The agent's settings by ConfigKey. The put and set forms are the same operation, as are
 * contains and hasKey; setFlag and isSet are putBoolean and getBoolean.
 */
public interface AgentSettings {

    boolean getBoolean(ConfigKey key);

    void putBoolean(ConfigKey key, boolean value);

    void setBoolean(ConfigKey key, boolean value);

    void setFlag(ConfigKey key, boolean value);

    /** The stored flag, not whether one is stored. */
    boolean isSet(ConfigKey key);

    String getString(ConfigKey key);

    /** A null value clears the setting. */
    void putString(ConfigKey key, String value);

    void setString(ConfigKey key, String value);

    long getLong(ConfigKey key);

    void putLong(ConfigKey key, long value);

    void setLong(ConfigKey key, long value);

    int getInt(ConfigKey key);

    void putInt(ConfigKey key, int value);

    Set<String> getStringSet(ConfigKey key);

    void setStringSet(ConfigKey key, Set<String> value);

    void remove(ConfigKey key);

    /** Whether a value is stored, or with {@code alsoInCache} also whether it has a default. */
    boolean contains(ConfigKey key, boolean alsoInCache);

    boolean hasKey(ConfigKey key, boolean alsoInCache);

    /** Whether the setting has a stored value or a default. */
    boolean hasValue(ConfigKey key);

    /** Whether the user lets the agent post reports (POST_USAGE_STATS). */
    boolean isReportingEnabled();

    /** Whether DEBUG_MODE is set to a mode other than the first, "0". */
    boolean isDebugEnabled();

    /** Stores the current time in milliseconds under the key. */
    void setCurrentTimestamp(ConfigKey key);
}
