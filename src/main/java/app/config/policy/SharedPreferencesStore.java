/*
 * Adapts an Android SharedPreferences to the MutablePreferenceStore interface. Each read passes
 * straight to the wrapped prefs with the caller's default. Each single write opens its own editor
 * and commits it synchronously, returning commit()'s success flag. putValues is the batch path: it
 * gathers many typed values into one editor so they go out in a single commit. No state is held
 * beyond the wrapped prefs, so several stores over the same prefs see each other's writes.
 */
package app.config.policy;

import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

/** A PreferenceStore kept in Android's SharedPreferences; every write is committed at once. */
public class SharedPreferencesStore implements MutablePreferenceStore {
    /**
     * Public, so callers can reach the underlying prefs directly; writes made that way go around
     * this class but are seen by its reads.
     */
    public final SharedPreferences prefs;

    public SharedPreferencesStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /** SharedPreferences keeps every write, so {@code forced} changes nothing here. */
    @Override
    public boolean putLongForced(String key, long value, boolean forced) {
        return prefs.edit().putLong(key, value).commit();
    }

    /** Nothing is cached here, so only stored keys count. */
    @Override
    public boolean hasPreference(String key, boolean alsoInCache) {
        return prefs.contains(key);
    }

    @Override
    public boolean putValues(Map<String, PreferenceValue> values) {
        // One editor serves the whole map, so every entry goes out in the single commit at the end
        // and the caller gets one success flag for the batch.
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, PreferenceValue> entry : values.entrySet()) {
            String key = entry.getKey();
            PreferenceValue value = entry.getValue();
            // Each value is written with the typed put that matches its valueType. A type with no
            // case here writes nothing for that key, and a null valueType throws
            // NullPointerException from the switch.
            switch (value.valueType) {
                case Boolean:
                    editor.putBoolean(key, value.booleanValue);
                    break;
                case Int:
                    editor.putInt(key, value.intValue);
                    break;
                case Long:
                    editor.putLong(key, value.longValue);
                    break;
                case String:
                    editor.putString(key, value.stringValue);
                    break;
                case StringSet:
                    editor.putStringSet(key, value.stringSetValue);
                    break;
            }
        }
        return editor.commit();
    }

    @Override
    public boolean contains(String key) {
        return prefs.contains(key);
    }

    @Override
    public Map<String, ?> getAll() {
        return prefs.getAll();
    }

    /**
     * Android's typed getters throw ClassCastException when the key holds a value of another type;
     * the default is returned only when the key is absent.
     */
    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        return prefs.getFloat(key, defaultValue);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defaultValues) {
        return prefs.getStringSet(key, defaultValues);
    }

    @Override
    public boolean putBoolean(String key, boolean value) {
        return prefs.edit().putBoolean(key, value).commit();
    }

    @Override
    public boolean putInt(String key, int value) {
        return prefs.edit().putInt(key, value).commit();
    }

    @Override
    public boolean putLong(String key, long value) {
        return prefs.edit().putLong(key, value).commit();
    }

    /** A null value removes the key, as SharedPreferences does. */
    @Override
    public boolean putString(String key, String value) {
        return prefs.edit().putString(key, value).commit();
    }

    @Override
    public boolean putStringSet(String key, Set<String> value) {
        return prefs.edit().putStringSet(key, value).commit();
    }

    @Override
    public void remove(String key) {
        // Unlike the put methods, this drops the commit result, so a caller cannot tell whether
        // the removal reached storage.
        prefs.edit().remove(key).commit();
    }
}
