package app.core.db.prefs;

/** Sees the stored preferences object. */
public interface PreferencesObserver {
}
