package app.proxy;

import com.mobophiles.agent.messaging.model.ConnectionType;

import app.http.cache.ResponseCache;
import app.http.message.HttpRequest;
import app.optimization.policy.http.cache.settings.CacheSettings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

/** Serves one request of a client connection on the server side. */
public abstract class RequestHandler {
    /** The handler is finished; the owner recycles it and ends the client connection once its output drains. */
    public boolean done;
    public HttpRequest request;
    public long lastActive;

    /** Where a response comes from when it is not read from the network. */
    public interface ResponseSource {
        long cachedBytes();

        boolean isComplete();
    }

    /**
     * Prepares the handler for a request; a null request passes the client's bytes through.
     * serverKey is the previous handler's server connection, which may be reused.
     */
    public abstract void init(int connectionId, ProxyCallbacks owner, ProxyBuffer clientWriteBuffer,
            ProxyBuffer clientReadBuffer, HttpRequest request, InetSocketAddress remote, SelectionKey serverKey,
            ResponseCache cache, boolean tunnel, boolean flag10, boolean throttled, boolean flag12,
            CacheSettings cacheSettings, boolean other);

    /** Copies the response bytes that are ready into the client's output and asks for more. */
    public abstract void fill(ProxyBuffer out);

    /** Lets go of the server connection and returns its key, which may be null. */
    public abstract SelectionKey detach();

    public abstract void handleReady(SelectionKey key) throws IOException;

    /** @return false if the handler could not register */
    public abstract boolean registerWith(Selector selector) throws IOException;

    /** The host key. */
    public abstract String getKey();

    public abstract Long getConnectionTimeout();

    public abstract ConnectionType getConnectionType();

    public abstract String getLocalAddress();
}
