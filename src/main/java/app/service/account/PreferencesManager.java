package app.service.account;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The stored preferences object (values by stored name); listeners are kept for its changes. */
public class PreferencesManager {
    /** Told when the stored preferences change. */
    public interface Listener {
    }

    public final List<Listener> listeners = new CopyOnWriteArrayList<>();
    public volatile Map<String, Object> preferences = new HashMap<>();

    public Map<String, Object> get() {
        return preferences;
    }

    public void addObjectManagerListener(Listener listener) {
        listeners.add(listener);
    }
}
