package app.config.policy;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/** Scheduled tasks*/
public enum TaskScheduler {
    /**
     * Single shared instance; the thread pool is created once, when the enum constant is first
     * initialized.
     */
    INSTANCE;

    public static final Logger LOG = LoggerFactory.INSTANCE.loggerFactory.getLogger(TaskScheduler.class.getSimpleName());
    public SchedulerBackend scheduler;
    public RuntimeException lastError = null;

    /**
     * Outside a test environment the pool is created here, so the field is non-null afterwards.
     * Under RuntimeMode.isTestMode() it stays null.
     */
    TaskScheduler() {
        if (!RuntimeMode.isTestMode()) {
            SchedulerPool pool = new SchedulerPool();
            BuildFlags.checkState(scheduler == null);
            scheduler = pool;
        }
    }

    /**
     * Schedule a task, either once or at the specified interval, starting
     * after the supplied delay time.
     *
     * @param task The task to run. Will be run on a background thread.
     * @param delay Millis to wait before starting the task initially.
     * @param interval Interval at which this task should be run, in
     *                 milliseconds. Zero or less runs the task once;
     *                 otherwise it must be at least 1000.
     * @return A handle that can be used to cancel the scheduled task.
     */
    public SchedulerBackend.TaskHandle schedule(final Runnable task, final long delay,
                        final long interval) {
        // Only a RuntimeException recorded by an earlier run is rethrown, and only when
        // failOnError is set.
        if (lastError != null && BuildFlags.failOnError) {
            // For debugging - if the previous task threw an error, re-throw it now.
            throw lastError;
        }

        // Catching every Throwable keeps a periodic task scheduled. An exception escaping a
        // fixed-rate run would cancel all later runs.
        final Runnable guardedTask = new Runnable() {
            @Override
            public void run() {
                try {
                    LOG.debug("Scheduled task: start");
                    task.run();
                } catch (Throwable ex) {
                    if (ex instanceof RuntimeException) {
                        // Errors and checked exceptions are not recorded, so they are never
                        // rethrown by a later schedule() call.
                        lastError = (RuntimeException) ex;
                    }
                    BuildFlags.checkArgument(false, "Unexpected error, ignoring: " +
                            ex.getStackTrace());
                } finally {
                    LOG.debug("Scheduled task: end");
                }
            }
        };

        // An interval of zero or less means the task runs once, after the delay.
        if(interval <= 0) {
            return new ScheduledTaskHandle(
                    ((SchedulerPool) scheduler).executor.schedule(guardedTask, delay, TimeUnit.MILLISECONDS));
        } else {
            BuildFlags.checkArgument(interval >= 1000, "Bad schedule interval " + interval);
            // Fixed-rate runs never overlap. If one run takes longer than the interval, the next
            // starts late rather than concurrently.
            return new ScheduledTaskHandle(
                    ((SchedulerPool) scheduler).executor.scheduleAtFixedRate(guardedTask, delay, interval, TimeUnit.MILLISECONDS));
        }
    }

    public class ScheduledTaskHandle implements SchedulerBackend.TaskHandle {
        public ScheduledFuture<?> future;
        public ScheduledTaskHandle(ScheduledFuture<?> future) {
            this.future = future;
        }

        public boolean cancel() {
            // Passing true interrupts the task if it is currently running.
            return future.cancel(true /*mayInterruptIfRunning*/);
        }
    }

    public class SchedulerPool implements SchedulerBackend {
        /**
         * All scheduled tasks share these four threads.
         */
        public ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
    }
}
