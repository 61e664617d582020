package app.tracking;

/**
 * The ledger of throttled sends that the proxy's connections share: record adds a send, release
 * frees a connection's slot. Nothing reads the ledger, so this build keeps none.
 */
public class ConnectionTracker {
    public void record(long sendTime, long sendSize) {
    }

    public void release(int connectionId) {
    }
}
