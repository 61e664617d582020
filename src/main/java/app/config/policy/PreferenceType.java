package app.config.policy;

/** The type of a stored value. CachedPreferences switches on the ordinal: keep the order. */
public enum PreferenceType {
    Boolean, Int, Long, Float, String, StringSet
}
