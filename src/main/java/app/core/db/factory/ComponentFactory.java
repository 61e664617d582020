package app.core.db.factory;

/** Builds the stores and queues that usage reporting and the manager service share. */
public class ComponentFactory {
    /** Usage events waiting to be reported. */
    public static class EventStore {
    }

    /** Per-session usage. */
    public static class SessionStore {
    }

    /** What the client did, for the console. */
    public static class AuditLog {
    }

    /** Collected usage metrics. */
    public static class MetricsCollector {
    }

    /** Records waiting to be synchronised with the console. */
    public static class SyncQueue {
    }

    public ServiceBundle createServiceBundle() {
        return new ServiceBundle();
    }

    public EventStore createEventStore() {
        return new EventStore();
    }

    public SessionStore createSessionStore() {
        return new SessionStore();
    }

    public AuditLog createAuditLog() {
        return new AuditLog();
    }

    public MetricsCollector createMetricsCollector() {
        return new MetricsCollector();
    }

    public SyncQueue createSyncQueue() {
        return new SyncQueue();
    }
}
