package app.proxy;

import app.tracking.ConnectionTracker;

import org.slf4j.Logger;

/**
 * Paces a connection's writes to its client: a tenth of a second's bytes at once, then no more
 * than the rate allows since the first throttled write.
 */
public class TrafficMonitor {
    public final Logger log;
    public final int id;
    public final ConnectionTracker tracker;
    public int maxBytesPerSecond;
    public boolean throttled;
    public boolean deferred;
    public long deferredAt;
    public long totalBytes;
    public long startTime;
    public long lastReport;
    public int totalWrites;
    public long maxWrite;
    public long sendTime;
    public long sendSize;

    public TrafficMonitor(Logger log, int id, int source, ConnectionTracker tracker) {
        this.log = log;
        this.id = id;
        this.tracker = tracker;
    }

    /** A null flag leaves the decision to the rate alone. */
    public void configure(int maxBytesPerSecond, Boolean flag) {
        this.maxBytesPerSecond = maxBytesPerSecond;
        throttled = maxBytesPerSecond > 0 && (flag == null || flag);
    }

    public long allowance(long now) {
        return maxBytesPerSecond / 10 + (now - startTime) * maxBytesPerSecond / 1000 - totalBytes;
    }

    /** True while the bytes the rate allows so far are used up. */
    public boolean shouldSkip(int remaining) {
        return throttled && remaining > 0 && startTime > 0 && allowance(System.currentTimeMillis()) <= 0;
    }

    public void onSkipped() {
        if (!deferred) {
            deferred = true;
            deferredAt = System.currentTimeMillis();
        }
    }

    /** Sets the size of the next write. */
    public void prepare(RequestHandler handler) {
        deferred = false;
        if (throttled) {
            long now = System.currentTimeMillis();
            if (startTime == 0) {
                startTime = now;
                lastReport = now;
            }
            maxWrite = Math.max(1, allowance(now));
            sendTime = now;
            sendSize = maxWrite;
        }
    }
}
