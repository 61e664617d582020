package agent.connectivity;

/**
 * The VPN policy the system imposes on the agent: always-on, enforced (lockdown) or restricted.
 * With any of them set, manual mode does not decide the pause state.
 */
public class Session {
    public volatile boolean alwaysOn;
    public volatile boolean enforced;
    public volatile boolean restricted;

    public boolean isAlwaysOn() {
        return alwaysOn;
    }

    public boolean isEnforced() {
        return enforced;
    }

    public boolean isRestricted() {
        return restricted;
    }
}
