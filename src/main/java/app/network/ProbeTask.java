/*
 * Holds a DNS probe's arguments so the scheduler can run it again later. Each run calls
 * DnsProbe.probeWithRetry, which schedules a fresh ProbeTask if it fails, and only a successful
 * run hands null to the callback.
 */
package app.network;

import app.config.policy.Callback;
import org.xbill.DNS.SocketBinder;

import java.util.Set;

public final class ProbeTask implements Runnable {
    public final SocketBinder binder;
    public final Callback callback;
    public final String ednsData;
    public final Set queryNames;
    public final boolean requireEtpa;
    public final Set servers;
    public final long deadline;
    public final long retryDelayMs;

    public ProbeTask(String ednsData, Set servers, Set queryNames, boolean requireEtpa, SocketBinder binder, Callback callback, long retryDelayMs, long deadline) {
        this.ednsData = ednsData;
        this.servers = servers;
        this.queryNames = queryNames;
        this.requireEtpa = requireEtpa;
        this.binder = binder;
        this.callback = callback;
        this.retryDelayMs = retryDelayMs;
        this.deadline = deadline;
    }

    @Override
    public final void run() {
        // On failure probeWithRetry has already scheduled the next attempt and returns false, so
        // within a chain only the successful run fires the callback.
        if (DnsProbe.probeWithRetry(this.ednsData, this.servers, this.queryNames, this.requireEtpa, this.binder, this.callback, this.retryDelayMs, this.deadline)) {
            this.callback.callback(null);
        }
    }
}
