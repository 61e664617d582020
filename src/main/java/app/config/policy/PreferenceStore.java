package app.config.policy;

import java.util.Map;
import java.util.Set;

/** A store of settings by name, in the manner of Android's SharedPreferences. */
public interface PreferenceStore {

    /** Stores a long; {@code forced} is passed on to the store that keeps it. */
    boolean putLongForced(String key, long value, boolean forced);

    /** Whether the key is stored, or with {@code alsoInCache} also whether it has a default. */
    boolean hasPreference(String key, boolean alsoInCache);

    /** Stores every value of the map, each by its own type. */
    boolean putValues(Map<String, PreferenceValue> values);

    boolean contains(String key);

    Map<String, ?> getAll();

    boolean getBoolean(String key, boolean defaultValue);

    float getFloat(String key, float defaultValue);

    int getInt(String key, int defaultValue);

    long getLong(String key, long defaultValue);

    String getString(String key, String defaultValue);

    Set<String> getStringSet(String key, Set<String> defaultValues);

    boolean putBoolean(String key, boolean value);

    boolean putInt(String key, int value);

    boolean putLong(String key, long value);

    boolean putString(String key, String value);

    boolean putStringSet(String key, Set<String> value);

    void remove(String key);
}
