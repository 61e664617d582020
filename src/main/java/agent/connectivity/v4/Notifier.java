package agent.connectivity.v4;

import java.util.Map;

/**
 * The agent's user-facing texts and notifications: placeholder expansion of configured texts,
 * and notifications shown and cancelled by id.
 */
public abstract class Notifier {

    /** Placeholder to value pairs that {@link #expand(String)} substitutes. */
    public abstract Map<String, String> getMappings();

    public String expand(String string) {
        return string;
    }

    /** A configured text with its placeholders filled in. */
    public String format(String string) {
        return expand(string);
    }

    public abstract void showNotification(int id, String title, String body, boolean ongoing, boolean alert, String iconName);

    public void showNotification(int id, String title, String body, boolean ongoing, boolean alert) {
        showNotification(id, title, body, ongoing, alert, null);
    }

    public abstract void cancelNotification(int id);

    /** Shows the notification that has its own text for this id. */
    public abstract void show(int id);

    public void cancel(int id) {
        cancelNotification(id);
    }

    public void report(int id, String title, String body, boolean ongoing, boolean alert) {
        showNotification(id, title, body, ongoing, alert);
    }

    /** Told of the proxy that forwarding goes through, by its label ("DCP: host:port"). */
    public abstract void enableProxy(String label, int mode);
}
