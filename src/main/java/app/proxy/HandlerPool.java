package app.proxy;

import app.config.policy.DebugMode;
import app.config.policy.LoggerFactory;
import app.http.message.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * The proxy's handlers: closed client connections kept for the next accept, request handlers
 * kept for the next request, and the host lists, persisted one per line ("+host" whitelisted,
 * "-host" blacklisted).
 */
public class HandlerPool implements HandlerFactory, HandlerSource {
    public static Logger LOG = LoggerFactory.INSTANCE.loggerFactory.getLogger(HandlerPool.class.getSimpleName());
    public static DebugMode debugMode = DebugMode.NONE;

    public final List<HttpProxyHandler> idleHandlers = new ArrayList<>();
    /** Client connections made so far; the count gives each its id. */
    public final AtomicInteger createdCount = new AtomicInteger();
    public final Set<String> whitelist = ConcurrentHashMap.newKeySet();
    public final Set<String> blacklist = ConcurrentHashMap.newKeySet();
    public final Deque<TunnelRequestHandler> idleRequestHandlers = new ArrayDeque<>();
    public final ProxySettings settings;
    /** Null keeps the lists in memory only. */
    public final File listFile;
    /** How long a request handler may take to connect; null waits as long as the system does. */
    public Long connectTimeoutMillis = 30000L;

    public HandlerPool(ProxySettings settings, File listFile) {
        this.settings = settings;
        this.listFile = listFile;
        if (listFile != null && listFile.isFile()) {
            try {
                for (String line : Files.readAllLines(listFile.toPath())) {
                    (line.startsWith("+") ? whitelist : blacklist).add(line.substring(1));
                }
            } catch (IOException e) {
                LOG.warn("Cannot read {}: {}", listFile, e.getMessage());
            }
        }
    }

    /** A request handler, reused or new. */
    public RequestHandler create(String key, HttpRequest request, int source) {
        TunnelRequestHandler handler = idleRequestHandlers.poll();
        return handler != null ? handler : new TunnelRequestHandler(this);
    }

    public void release(RequestHandler handler) {
        idleRequestHandlers.push((TunnelRequestHandler) handler);
    }

    public synchronized void persist() {
        if (listFile == null) {
            return;
        }
        List<String> lines = new ArrayList<>();
        whitelist.forEach(host -> lines.add("+" + host));
        blacklist.forEach(host -> lines.add("-" + host));
        try {
            Files.write(listFile.toPath(), lines);
        } catch (IOException e) {
            LOG.warn("Cannot write {}: {}", listFile, e.getMessage());
        }
    }
}
