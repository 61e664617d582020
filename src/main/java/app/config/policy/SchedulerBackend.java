package app.config.policy;

/** What runs TaskScheduler's tasks. */
public interface SchedulerBackend {
    /** A scheduled task. */
    interface TaskHandle {
    }
}
