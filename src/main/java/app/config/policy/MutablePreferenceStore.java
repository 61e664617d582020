package app.config.policy;

/**
 * A {@link PreferenceStore} subtype that declares no further members.
 */
public interface MutablePreferenceStore extends PreferenceStore {
}
