package agent.connectivity.v4;

import app.proxy.startup.ProxyStartConfig;

/** The stats worker: started by the client manager once its parts are wired, stopped at shutdown. */
public interface StatHandler {
    void init(ProxyStartConfig start);

    /** Ends the worker, waiting at most timeoutMs. */
    void stop(long timeoutMs);
}
