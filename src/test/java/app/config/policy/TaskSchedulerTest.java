/*
 * Tests the shared TaskScheduler instance: a delayed one-shot task, a fixed-rate task stopped by
 * cancel, and a delayed task cancelled before it runs. It also checks that, with
 * BuildFlags.failOnError set, an exception from a task is recorded in lastError and rethrown by
 * the next schedule call. The finally block resets both statics, since the singleton outlives this
 * test.
 */
package app.config.policy;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class TaskSchedulerTest {
    final TaskScheduler scheduler = TaskScheduler.INSTANCE;

    @Test
    public void runsOnceAndAtFixedRateRethrowsAndCancels() throws Exception {
        CountDownLatch once = new CountDownLatch(1);
        long start = System.nanoTime();
        // A 100 ms delay and period 0 run once; the elapsed time must be at least 100,000,000 ns.
        scheduler.schedule(once::countDown, 100, 0);
        assertTrue(once.await(5, SECONDS));
        assertTrue(System.nanoTime() - start >= 100_000_000L);

        CountDownLatch twice = new CountDownLatch(2);
        // No delay with a 1000 ms period gives two runs in about a second, well inside the
        // 5-second wait.
        TaskScheduler.ScheduledTaskHandle repeating =
                (TaskScheduler.ScheduledTaskHandle) scheduler.schedule(twice::countDown, 0, 1000);
        assertTrue(twice.await(5, SECONDS));
        assertTrue(repeating.cancel());

        AtomicBoolean ran = new AtomicBoolean();
        TaskScheduler.ScheduledTaskHandle later =
                (TaskScheduler.ScheduledTaskHandle) scheduler.schedule(() -> ran.set(true), 300, 0);
        // cancel returns true before the 300 ms delay passes, and 500 ms later the task still has
        // not run.
        assertTrue(later.cancel());
        Thread.sleep(500);
        assertFalse(ran.get());

        BuildFlags.failOnError = true;
        try {
            scheduler.schedule(() -> {
                throw new IllegalArgumentException("boom");
            }, 0, 0);
            // Waits up to 100 × 50 ms, five seconds, for the task's thread to record the error.
            for (int i = 0; i < 100 && scheduler.lastError == null; i++) {
                Thread.sleep(50);
            }
            // The recorded exception comes out of this schedule call itself, so reaching fail
            // means it was not rethrown.
            scheduler.schedule(() -> { }, 0, 0);
            fail("the recorded error was not rethrown");
        } catch (IllegalArgumentException expected) {
            assertEquals("boom", expected.getMessage());
        } finally {
            BuildFlags.failOnError = false;
            scheduler.lastError = null;
        }
    }
}
