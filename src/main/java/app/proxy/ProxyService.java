/*
 * Does all connection work on one loop thread. start() opens the selector and server before it
 * spawns that thread, and stop() clears running and joins it. Each pass of run() waits at most a
 * tick, drains the listeners that register() queued from other threads, dispatches ready keys to
 * accept() or handle(), then sweeps live connections for timeouts. end() closes a connection,
 * recycles it and drops it from live. refresh() re-arms a connection's interest ops and falls back
 * to end() on failure.
 */
package app.proxy;

import agent.connectivity.v4.Notifier;

import app.config.policy.ConfigKey;
import app.config.policy.AgentSettings;
import app.config.policy.LoggerFactory;
import app.http.cache.ResponseCache;
import app.nio.ConnectionBase;
import app.nio.ConnectionListener;
import app.nio.HandlerRecycler;
import app.nio.SelectorRegistration;
import app.nio.SocketCloser;
import app.tracking.ConnectionTracker;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;

/**
 * The local HTTP proxy. start() listens on the loopback address at the port set under
 * ConfigKey.PROXY_PORT (0 takes a free port, which {@link #port} then holds) and runs the select
 * loop on a thread of its own: it accepts connections, hands each key to its connection, goes on
 * with pipelined requests, ends connections that are done or idle past idleTimeoutMillis, fails
 * requests that take longer than the pool's connect timeout to connect, and recycles handlers.
 */
public class ProxyService implements SelectorRegistration, HandlerRecycler {
    public static final Logger LOG = LoggerFactory.INSTANCE.loggerFactory.getLogger(ProxyService.class.getSimpleName());
    /** How often the loop checks for timeouts. */
    public static final long TICK_MILLIS = 250;

    public final AgentSettings settings;
    public final ProxySettings proxySettings;
    public final Notifier notifier;
    public final ProxyContext context = new ProxyContext();
    public final ConnectionTracker tracker = new ConnectionTracker();
    public final ResponseCache cache = new ResponseCache();
    public final HandlerPool pool;
    /**
     * Five minutes, or 300000 ms. It is copied into each handler at accept, so a change affects
     * only connections accepted afterwards.
     */
    public long idleTimeoutMillis = 5 * 60 * 1000;
    public final Set<HttpProxyHandler> live = new HashSet<>();
    /**
     * Concurrent because register() may add to it from any thread while the loop polls it.
     */
    public final Queue<ConnectionListener> pending = new ConcurrentLinkedQueue<>();
    public volatile int port;
    public volatile boolean running;
    public Selector selector;
    public ServerSocketChannel server;
    public Thread thread;

    /** listFile keeps the host lists; null keeps them in memory. */
    public ProxyService(AgentSettings settings, ProxySettings proxySettings, Notifier notifier, File listFile) {
        this.settings = settings;
        this.proxySettings = proxySettings;
        this.notifier = notifier;
        pool = new HandlerPool(proxySettings, listFile);
    }

    public synchronized void start() throws IOException {
        // A second start() while the loop thread exists does nothing, which keeps one selector and
        // one server.
        if (thread != null) {
            return;
        }
        selector = Selector.open();
        server = ServerSocketChannel.open();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), settings.getInt(ConfigKey.PROXY_PORT)));
        server.configureBlocking(false);
        server.register(selector, SelectionKey.OP_ACCEPT);
        // Read back after bind, so with PROXY_PORT set to 0 this holds the port the system chose
        // rather than 0.
        port = server.socket().getLocalPort();
        LOG.info("Proxy listening on {}", server.getLocalAddress());
        running = true;
        thread = new Thread(this::run, "ProxyService");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() throws InterruptedException {
        if (thread != null) {
            running = false;
            // Wakes a select that may be blocked for up to a tick, so the loop sees running as
            // false at once. After join, run() has ended every connection, and clearing thread
            // lets start() run again.
            selector.wakeup();
            thread.join();
            thread = null;
        }
    }

    public void run() {
        while (running) {
            try {
                // The timeout bounds each wait to TICK_MILLIS, so the sweep below runs at least
                // every 250 ms even with no traffic.
                selector.select(TICK_MILLIS);
            } catch (IOException e) {
                LOG.error("Select failed", e);
                break;
            }
            // Listeners get the selector here, on the loop thread, between selects; an IOException
            // skips only that listener.
            for (ConnectionListener listener; (listener = pending.poll()) != null; ) {
                try {
                    listener.onSelectorChanged(new ConnectionListener.Info(selector, this));
                } catch (IOException e) {
                    LOG.warn("Cannot register {}: {}", listener, e.toString());
                }
            }
            for (Iterator<SelectionKey> it = selector.selectedKeys().iterator(); it.hasNext(); ) {
                SelectionKey key = it.next();
                // The selector never removes keys from its selected set by itself, so without this
                // the key would be handled again on the next pass.
                it.remove();
                if (key.channel() == server) {
                    accept();
                } else if (key.attachment() instanceof HttpProxyHandler) {
                    handle((HttpProxyHandler) key.attachment(), key);
                }
            }
            // A copy is walked because end() and recycling remove connections from live during the
            // sweep.
            for (HttpProxyHandler h : new ArrayList<>(live)) {
                if (h.isConnectionTimedOut()) {
                    // The failed handler's 502 goes out and the connection ends, as after any request.
                    h.onTimeout();
                    h.recycleHandler();
                    refresh(h);
                } else if (h.isIdleTimedOut()) {
                    end(h);
                }
            }
        }
        new ArrayList<>(live).forEach(this::end);
        SocketCloser.QUIET.close(server);
        try {
            selector.close();
        } catch (IOException e) {
            LOG.warn("Closing the selector: {}", e.toString());
        }
    }

    public void accept() {
        HttpProxyHandler h = null;
        try {
            SocketChannel channel = server.accept();
            if (channel == null) {
                return;
            }
            channel.configureBlocking(false);
            // The idle list is shared with the pool, so it is taken under its own lock; the last
            // entry added is reused first.
            synchronized (pool.idleHandlers) {
                if (!pool.idleHandlers.isEmpty()) {
                    h = pool.idleHandlers.remove(pool.idleHandlers.size() - 1);
                }
            }
            if (h == null) {
                // createdCount starts at 0, so the first new handler gets id 1.
                h = new HttpProxyHandler(pool.createdCount.incrementAndGet(), context, pool, SocketCloser.QUIET, pool,
                        tracker, proxySettings, this, cache, notifier);
            }
            // reset() comes first, so a reused handler's old state is cleared before the new
            // timeout and channel are set.
            h.reset();
            h.timeoutMillis = idleTimeoutMillis;
            h.clientChannel = channel;
            // Added to live before registering, so the failure path's end() also drops it.
            live.add(h);
            h.onSelectorChanged(new ConnectionListener.Info(selector, this));
        } catch (IOException e) {
            LOG.warn("Accept failed: {}", e.toString());
            if (h != null) {
                end(h);
            }
        }
    }

    /** A connection that would end with its output drained and no handler goes on with its next pipelined request. */
    public void handle(HttpProxyHandler h, SelectionKey key) {
        try {
            boolean ends = h.handleKey(key);
            // If the next request's handler cannot register with the selector, it is recycled at
            // once; refresh() then re-arms the client's interest either way.
            if (ends && h.clientKey != null && h.startNextPipelinedRequest()) {
                ends = false;
                if (!h.requestHandler.registerWith(selector)) {
                    h.recycleHandler();
                }
                refresh(h);
            }
            if (ends) {
                end(h);
            }
        } catch (IOException | RuntimeException e) {
            // Any IO or runtime failure ends only this connection, and the loop goes on with the
            // others.
            LOG.error("Connection {} failed", h, e);
            end(h);
        }
    }

    public void refresh(HttpProxyHandler h) {
        try {
            h.updateInterestOps();
        } catch (IOException | RuntimeException e) {
            end(h);
        }
    }

    public void end(ConnectionBase connection) {
        // close() runs before recycle(); removing from live afterwards keeps live accurate whether
        // or not recycle() called release().
        connection.close();
        connection.recycle();
        live.remove(connection);
    }

    @Override
    public void register(ConnectionListener listener) {
        // Needs start() first, since selector is null before it. The wakeup makes the loop take
        // the listener now rather than after up to a tick.
        pending.add(listener);
        selector.wakeup();
    }

    @Override
    public void release(ConnectionBase handler) {
        live.remove(handler);
    }
}
