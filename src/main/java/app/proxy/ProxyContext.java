package app.proxy;

/** What the proxy's connections share: whether traffic is blocked, and the app tracker. */
public class ProxyContext {
    /** While set, every request is answered with 503. */
    public volatile boolean trafficBlocked;
    public final AppTracker appTracker = new AppTracker();

    public AppTracker getAppTracker() {
        return appTracker;
    }

    public boolean isTrafficBlocked() {
        return trafficBlocked;
    }

    /** Finds the app behind a connection; until it has, connections are named by their User-Agent. */
    public static class AppTracker {
        public boolean isIdentified() {
            return false;
        }

        /** Looks up the owning app. This host has no lookup from a local socket to its app, so it finds none. */
        public void identify() {
        }
    }
}
