package app.tracking;

import app.config.policy.LoggerFactory;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * The ledger of throttled sends that the proxy's connections share: each connection with
 * throttled output pending holds a slot, and every throttled send is counted.
 */
public class ConnectionTracker {
    public static final Logger LOG = LoggerFactory.INSTANCE.loggerFactory.getLogger(ConnectionTracker.class.getSimpleName());

    public final Set<Integer> slots = ConcurrentHashMap.newKeySet();
    public long sends;
    public long sentBytes;
    public long lastSendTime;

    public void acquire(int connectionId) {
        slots.add(connectionId);
    }

    /** Adds one send, of up to sendSize bytes, made at sendTime. */
    public synchronized void record(long sendTime, long sendSize) {
        sends++;
        sentBytes += sendSize;
        lastSendTime = sendTime;
    }

    /** Frees the connection's slot. */
    public void release(int connectionId) {
        slots.remove(connectionId);
    }
}
