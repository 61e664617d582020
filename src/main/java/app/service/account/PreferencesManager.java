package app.service.account;

import java.util.HashMap;
import java.util.Map;

/** The stored preferences object (values by stored name). Nothing changes it, so listeners are not kept. */
public class PreferencesManager {
    /** Told when the stored preferences change. */
    public interface Listener {
    }

    public volatile Map<String, Object> preferences = new HashMap<>();

    public Map<String, Object> get() {
        return preferences;
    }

    public void addObjectManagerListener(Listener listener) {
    }
}
