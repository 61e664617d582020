package app.config.policy;

/** Posted on the event bus when the value of a setting changed. */
public class PreferenceChangedEvent {
    public final PreferenceStore store;
    /** The stored name of the setting (a ConfigKey's prefKey). */
    public final String key;
    public final SettingsDefaults defaults;

    public PreferenceChangedEvent(PreferenceStore store, String key, SettingsDefaults defaults) {
        this.store = store;
        this.key = key;
        this.defaults = defaults;
    }
}
