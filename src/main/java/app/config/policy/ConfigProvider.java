package app.config.policy;

/** Supplies a default that SettingsDefaults cannot take from the global config. */
public interface ConfigProvider {

    /** May give a different value on each call. */
    String provide();
}
