package app.config.policy;

/** Posted on the event bus when the value of a setting changed. */
public class PreferenceChangedEvent {
    /** The stored name of the setting (a ConfigKey's prefKey). */
    public final String key;

    public PreferenceChangedEvent(PreferenceStore store, String key, SettingsDefaults defaults) {
        this.key = key;
    }
}
