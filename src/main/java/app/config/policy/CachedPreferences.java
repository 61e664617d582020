/*
 * Layers a cache of default values over a backing PreferenceStore. Every getter checks the backing
 * store first, then the cache, then the caller's fallback, while every write and removal goes
 * straight to the backing store and never touches the cache. reload rebuilds the cache from
 * SettingsDefaults for each ConfigKey whose default is set, swaps it in under the cache's lock,
 * and can post a PreferenceChangedEvent for each key whose visible default moved, followed by a
 * ConfigLoadedEvent. getBoolean and getString also consult the global MoboConfig, forcing certain
 * feature keys to false or "0" when the feature is hidden or its override preference is off.
 */
package app.config.policy;

import com.mobophiles.common.config.GlobalConfig;
import com.mobophiles.common.config.MoboConfig;
import com.mobophiles.common.config.MoboConfigInstance;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;

import app.service.EventBus;

/**
 * Wraps a preference store. Values not in the underlying store are
 * read from an in-memory map of the default values stored in the
 * SettingsDefaults. Changes are written to the underlying store.
 * <p/>
 * Call reload() to rebuild the in-memory default values.
 */
public class CachedPreferences implements PreferenceStore {

    public static final Logger LOG =
            LoggerFactory.INSTANCE.loggerFactory.getLogger(CachedPreferences.class.getName());

    public final PreferenceStore prefs;
    public final SettingsDefaults defaults;
    public final EventBus eventBus;
    /**
     * Maps each preference key name to its boxed default (Boolean, Integer, Long, Float, String or
     * Set<String>), holding only keys whose default is set. This class reads and writes it under
     * its own monitor; collectChangedKeys takes no lock itself, and reload calls it while holding
     * that monitor. The getters cast entries to the requested type, so reading a key with the
     * getter for another type throws ClassCastException.
     */
    public final Map<String, Object> cache = new HashMap<>();

    /**
     * Fills the cache once with reload(false), so construction posts no events. All three fields
     * are assigned and null-checked before that call.
     */
    public CachedPreferences(final PreferenceStore prefs,
                             final SettingsDefaults defaults,
                             final EventBus eventBus) {
        this.prefs = Objects.requireNonNull(prefs, "SharedPreferences cannot be null.");
        this.defaults = Objects.requireNonNull(defaults, "PreferenceDefaults cannot be null.");
        this.eventBus = Objects.requireNonNull(eventBus, "EventBus cannot be null.");

        // Setup initial values in cache
        reload(false /*sendChangedMsg*/);
    }


    /**
     * Stores a long value, passing the flag on to the underlying store.
     */
    @Override
    public boolean putLongForced(final String key, final long value, final boolean forced) {
        return prefs.putLongForced(key, value, forced);
    }


    @Override
    public boolean hasPreference(final String key, final boolean alsoInCache) {
        // Holding the lock keeps the cache check from racing a reload swap. With alsoInCache set,
        // a key that only has a default counts as present.
        synchronized (cache) {
            return prefs.contains(key) || (alsoInCache && cache.containsKey(key));
        }
    }

    @Override
    public boolean putValues(Map<String, PreferenceValue> preferenceValueMap) {
        return prefs.putValues(preferenceValueMap);
    }

    @Override
    public boolean contains(final String key) {
        // Counts cached defaults as present, so contains is true for any key with a set default
        // even when nothing was ever stored.
        return hasPreference(key, true /*alsoInCache*/);
    }

    /**
     * @return Keys not stored in the underlying preferences whose default
     *          value differs from the cached one.
     */
    public final List<String /* property name */> collectChangedKeys() {
        // A key is listed only when the backing store lacks it, so the default is what readers
        // see, and the fresh default from SettingsDefaults differs from the cache entry. For
        // example, an int default now 5 with 3 cached is listed, but it is not listed if 7 is
        // stored for that key.
        final List<String> changed = new LinkedList<>();
        for (final ConfigKey key : ConfigKey.values()) {
            boolean changedEntry = false;
            final PreferenceValue defaultValue = defaults.getValue(key);
            if (defaultValue == null || !defaultValue.isSet) {
                // Only keys with a set default value are kept in the cache.
                continue;
            }
            // Value type ordinals: 0 boolean, 1 int, 2 long, 3 float, 4 string, 5 string set
            switch (defaultValue.valueType.ordinal()) {
                // Comparison uses Objects.equals on boxed values, so a key missing from the cache
                // (null) is listed whenever its default is set.
                case 0: {
                    final boolean val = defaultValue.asBoolean();
                    changedEntry = (!prefs.contains(key.prefKey)) &&
                            (!Objects.equals(val, cache.get(key.prefKey)));
                    break;
                }
                case 1: {
                    final int val = defaultValue.asInt();
                    changedEntry = (!prefs.contains(key.prefKey)) &&
                            (!Objects.equals(val, cache.get(key.prefKey)));
                    break;
                }
                case 2: {
                    final long val = defaultValue.asLong();
                    changedEntry = (!prefs.contains(key.prefKey)) &&
                            (!Objects.equals(val, cache.get(key.prefKey)));
                    break;
                }
                // For example, a default of null against a cached "" is unchanged, while "1"
                // against a cached "" is listed.
                case 4: {
                    String val = defaultValue.asString();
                    if (!prefs.contains(key.prefKey)) {
                        // null and empty strings count as equal
                        if (val == null) {
                            val = "";
                        }
                        String cacheVal = (String) cache.get(key.prefKey);
                        if (cacheVal == null) {
                            cacheVal = "";
                        }
                        changedEntry = !val.equals(cacheVal);
                    }
                    break;
                }
                case 5: {
                    final Set<String> val = defaultValue.asStringSet();
                    // For string sets, changed when the key is not stored and Objects.equals(...)
                    // returns false.
                    changedEntry = (!prefs.contains(key.prefKey)) &&
                            (!Objects.equals(val, cache.get(key.prefKey)));
                    break;
                }
                // Any ordinal not matched here leaves changedEntry false, whereas reload throws
                // for it.
                case 3: {
                    float val = defaultValue.floatValue;
                    changedEntry = (!prefs.contains(key.prefKey)) &&
                            (!Objects.equals(val, cache.get(key.prefKey)));
                    break;
                }
            }

            if (changedEntry) {
                changed.add(key.prefKey);
            }
        }

        return changed;
    }

    /**
     * Reload all default values into the cache.
     */
    public void reload(final boolean sendChangedMsg) {
        // newValues is built outside the lock, so readers keep seeing the old cache until the swap
        // below.
        final HashMap<String, Object> newValues = new HashMap<>();
        for (final ConfigKey key : ConfigKey.values()) {
            final PreferenceValue defaultValue = defaults.getValue(key);
            if (defaultValue == null || !defaultValue.isSet) {
                continue;
            }

            final String property = key.prefKey;
            final Object val;
            // Value type ordinals: 0 boolean, 1 int, 2 long, 3 float, 4 string, 5 string set
            switch (defaultValue.valueType.ordinal()) {
                // Each value is boxed on assignment to Object, which matches the casts the getters
                // apply later.
                case 0:
                    val = defaultValue.booleanValue;
                    break;
                case 1:
                    val = defaultValue.intValue;
                    break;
                case 2:
                    val = defaultValue.longValue;
                    break;
                case 4:
                    val = defaultValue.stringValue;
                    break;
                case 5:
                    val = defaultValue.stringSetValue;
                    break;
                case 3:
                    val = defaultValue.floatValue;
                    break;
                default:
                    throw new IllegalStateException("Unrecognized preference type: " + defaultValue.valueType);
            }

            newValues.put(property, val);
        }

        // Load the current MoboConfig
        final MoboConfig config = MoboConfigInstance.get();
        config.getGlobal();

        // Swap in new values and store them in atomic manner
        final List<String> changedList;
        synchronized (cache) {
            // Changes are collected before cache.clear, so they compare the new defaults against
            // the old cache. Doing this inside the lock means no reader sees a half-filled cache.
            // Clearing also drops keys whose default is no longer set, so those keys fall back to
            // the caller's default.
            changedList = (sendChangedMsg) ? collectChangedKeys() : null;
            cache.clear();
            cache.putAll(newValues);
        }

        // Send out change msgs
        if (changedList != null) {
            // Events are posted after the lock is released, one per changed key, so a handler that
            // reads back through this object sees the new cache and does not block on the lock.
            for (String keyName : changedList) {
                eventBus.post(new PreferenceChangedEvent(prefs, keyName, defaults));
            }
        }

        // Post MoboConfig in case their values changed
        if (sendChangedMsg) {
            // This is posted whenever sendChangedMsg is true, even if no key changed.
            eventBus.post(new ConfigLoadedEvent(config));
        }
    }


    @Override
    public Map<String, ?> getAll() {
        // Starts from a copy of the cache taken under the lock, then overlays every stored entry,
        // so a stored value wins over a default for the same key. The result is a new map.
        final Map<String, Object> values;
        synchronized (cache) {
            values = new HashMap<>(cache);
        }
        for (Map.Entry<String, ?> prefsEntry : prefs.getAll().entrySet()) {
            values.put(prefsEntry.getKey(), prefsEntry.getValue());
        }
        return values;
    }

    @Override
    public boolean getBoolean(final String property, final boolean defaultValue) {
        LOG.trace("getBoolean, key: {}", property);

        // Gated keys are checked before any stored value. For example, BLACKLIST_ENABLED stored as
        // true still reads false when the config hides that feature or FEATURE_OVERRIDE_BLOCK
        // reads false. The override key is read recursively through this method with default true,
        // so an override with no stored or cached value leaves the feature enabled.
        final GlobalConfig config = MoboConfigInstance.get().getGlobal();
        if (ConfigKey.WIFI_PRIVACY.prefKey.equals(property)) {
            if (config.isHideSecureWifi()) {
                LOG.trace("{} disabled because hidden or feature disabled", property);
                return false;
            } else if (!getBoolean(ConfigKey.FEATURE_OVERRIDE_SECURE.prefKey, true)) {
                LOG.trace("{} disabled because hidden or feature disabled", property);
                return false;
            }
        } else if (ConfigKey.WIFI_LOADBAL_ENABLED.prefKey.equals(property)
                || ConfigKey.DOUBLE_TAP.prefKey.equals(property)) {
            if (config.isHideWifiBoost()) {
                LOG.trace("{} disabled because hidden or feature disabled", property);
                return false;
            } else if (!getBoolean(ConfigKey.FEATURE_OVERRIDE_BOND.prefKey, true)) {
                LOG.trace("{} disabled because hidden or feature disabled", property);
                return false;
            }
        } else if (ConfigKey.BLACKLIST_ENABLED.prefKey.equals(property)) {
            if (config.isHideSafeWeb()) {
                LOG.trace("{} disabled because hidden or feature disabled", property);
                return false;
            } else if (!getBoolean(ConfigKey.FEATURE_OVERRIDE_BLOCK.prefKey, true)) {
                LOG.trace("{} disabled because hidden or feature disabled", property);
                return false;
            }
        }

        // Check for updated preference values first
        if (prefs.contains(property)) {
            LOG.trace("from preferences: {}={}", property,
                    prefs.getBoolean(property, defaultValue));
            return prefs.getBoolean(property, defaultValue);
        }

        // Now check cache
        synchronized (cache) {
            if (cache.containsKey(property)) {
                LOG.trace("from yml map: {}={}", property,
                        prefs.getBoolean(property, defaultValue));
                // Unboxes the cached Boolean; a cached value of another type throws
                // ClassCastException.
                return (Boolean) cache.get(property);
            }
        }

        // Now check defaults
        LOG.trace("defValues: {}={}", property, defaultValue);
        return defaultValue;
    }

    @Override
    public float getFloat(final String property, final float defaultValue) {
        // Check for updated preference values first
        if (prefs.contains(property)) {
            // The numeric getters use the same order as getBoolean (stored value, cached default,
            // then the caller's fallback) but apply no feature gating.
            return prefs.getFloat(property, defaultValue);
        }

        // Now check cache
        synchronized (cache) {
            if (cache.containsKey(property)) {
                return (Float) cache.get(property);
            }

            // Now check defaults
            return defaultValue;
        }
    }

    @Override
    public int getInt(final String property, final int defaultValue) {
        // Check for updated preference values first
        if (prefs.contains(property)) {
            return prefs.getInt(property, defaultValue);
        }

        // Now check cache
        synchronized (cache) {
            if (cache.containsKey(property)) {
                return (Integer) cache.get(property);
            }

            // Now check defaults
            return defaultValue;
        }
    }

    @Override
    public long getLong(final String property, final long defaultValue) {
        // Check for updated preference values first
        if (prefs.contains(property)) {
            return prefs.getLong(property, defaultValue);
        }

        // Now check cache
        synchronized (cache) {
            if (cache.containsKey(property)) {
                return (Long) cache.get(property);
            }

            // Now check defaults
            return defaultValue;
        }
    }


    @Override
    public String getString(final String property, final String defaultValue) {
        final String value;

        LOG.trace("getString, key: {}", property);

        // For the two optimization keys, a hidden data saver or an off FEATURE_OVERRIDE_OPTIMIZE
        // yields "0" whatever value is stored or cached.
        final GlobalConfig config = MoboConfigInstance.get().getGlobal();
        if (ConfigKey.OPTIMIZATION_LEVEL.prefKey.equals(property)
                || ConfigKey.DATA_SAVINGS_LEVEL_UI.prefKey.equals(property)) {
            if (config.isHideDataSaver()) {
                LOG.trace("{} disabled by hiding or feature override", property);
                return "0";
            } else if (!getBoolean(ConfigKey.FEATURE_OVERRIDE_OPTIMIZE.prefKey, true)) {
                LOG.trace("{} disabled by hiding or feature override", property);
                return "0";
            }
        }

        // Check for updated preference values first
        if (prefs.contains(property)) {
            value = prefs.getString(property, defaultValue);
            LOG.trace("from preferences: {}={}", property, value);
            return value;
        }

        // Now check cache
        synchronized (cache) {
            if (cache.containsKey(property)) {
                LOG.trace("from yml map: {}={}", property, cache.get(property));
                return (String) cache.get(property);
            }
        }

        // Now check defaults
        LOG.trace("defValue: {}={}", property, defaultValue);
        return defaultValue;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Set<String> getStringSet(
            final String property, final Set<String> defaultValues) {
        // Check for updated preference values first
        if (prefs.contains(property)) {
            return prefs.getStringSet(property, defaultValues);
        }

        // Now check cache
        synchronized (cache) {
            if (cache.containsKey(property)) {
                // Returns the set object held in the cache without copying it.
                return (Set<String>) cache.get(property);
            }

            // Now check defaults
            return defaultValues;
        }
    }

    /**
     * Writes bypass the cache, so the stored value then shadows the cached default in every
     * getter, and collectChangedKeys stops listing that key.
     */
    @Override
    public boolean putBoolean(final String property, final boolean value) {
        return prefs.putBoolean(property, value);
    }

    @Override
    public boolean putInt(final String property, final int value) {
        return prefs.putInt(property, value);
    }

    @Override
    public boolean putLong(final String property, final long value) {
        // Goes through putLongForced with forced false rather than through the store's putLong.
        return prefs.
            putLongForced(property, value, false);
    }

    @Override
    public boolean putString(final String property, final String value) {
        return prefs.putString(property, value);
    }

    @Override
    public boolean putStringSet(final String property, final Set<String> value) {
        return prefs.putStringSet(property, value);
    }

    @Override
    public void remove(final String property) {
        // Once the stored value is removed, the cached default for the key, if any, becomes
        // visible again.
        prefs.remove(property);
    }

}
