package agent.connectivity.v4;

import java.util.Set;

/** The package names that receive event notifications. */
public interface ListenerApi {
    Set<String> getListeners();

    void register(String packageName);

    void unregister(String packageName);
}
