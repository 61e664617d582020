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
        String ednsData = this.ednsData;
        Set servers = this.servers;
        Set queryNames = this.queryNames;
        boolean requireEtpa = this.requireEtpa;
        SocketBinder socketBinder = this.binder;
        Callback callback = this.callback;
        if (DnsProbe.probeWithRetry(ednsData, servers, queryNames, requireEtpa, socketBinder, callback, this.retryDelayMs, this.deadline)) {
            callback.callback(null);
        }
    }
}
