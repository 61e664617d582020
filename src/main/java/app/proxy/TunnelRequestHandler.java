/*
 * Relays one HTTP exchange, or a two-way byte tunnel, between a client's buffers and a
 * non-blocking server socket driven by a Selector. init resets the per-request state, parses the
 * authority into host and port, and encodes the request bytes. registerWith then reuses the
 * previous handler's connection when it reaches the same address, or opens a new one. handleReady
 * moves bytes on each readiness event, with scanResponse tracking the response head and body to
 * find the end. updateOps recomputes interest after each step, fill resumes once the client
 * drains, and detach keeps or closes the connection.
 */
package app.proxy;

import com.mobophiles.agent.messaging.model.ConnectionType;

import app.config.policy.Charsets;
import app.config.policy.LoggerFactory;
import app.config.policy.errors.ProxyException;
import app.http.cache.ResponseCache;
import app.http.host.HostNormalizer;
import app.http.message.HttpHeaders;
import app.http.message.HttpRequest;
import app.nio.SocketCloser;
import app.optimization.policy.http.cache.settings.CacheSettings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;

/**
 * Serves a request on a server connection of its own, or on the previous handler's when it goes
 * to the same host: sends the request, relays the response into the client's buffer and is done
 * at its end (its Content-Length, or the server closing). CONNECT, upgraded and pass-through
 * requests are tunnelled: bytes go both ways until the server closes.
 */
public class TunnelRequestHandler extends RequestHandler {
    /**
     * Queued into the client's output by onConnected for a CONNECT request, before any bytes are
     * relayed.
     */
    public static final byte[] CONNECT_REPLY = "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(Charsets.HEADERS);
    /**
     * Written only by fail, and only before a connection is made; Content-Length 0 tells the
     * client the reply has no body.
     */
    public static final byte[] BAD_GATEWAY = "HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(Charsets.HEADERS);

    /** Handles a timeout once connected. */
    public interface TimeoutHandler {
        void handleTimeout(Object context, SocketTimeoutException e);
    }

    public final HandlerPool pool;
    public Logger logger = LoggerFactory.INSTANCE.loggerFactory.getLogger(TunnelRequestHandler.class.getSimpleName());
    public ProxyCallbacks owner;
    /** To the client, and from it. */
    public ProxyBuffer out;
    public ProxyBuffer in;
    /** The previous handler's server connection, offered for reuse. */
    public SelectionKey serverKey;
    public SelectionKey selectionKey;
    public String host;
    public int port;
    public boolean tunnel;
    public boolean connect;
    public boolean upgraded;
    public boolean connected;
    public boolean whitelisted;
    public boolean eof;
    /** 0 until a connect starts. */
    public long connectionStartTime;
    public long bytesFromNetwork;
    public ResponseSource responseSource;
    /**
     * By default a timeout fails the request without a 502 and closes the current server
     * connection.
     */
    public TimeoutHandler timeoutHandler = (context, e) -> fail(new ProxyException(e.toString(), -1), false, selectionKey);
    public Object timeoutContext;
    public ByteBuffer toServer;
    /**
     * Each read is capped at the smaller of this buffer's capacity and the client buffer's free
     * space, so every byte read fits in out.
     */
    public final ByteBuffer fromServer = ByteBuffer.allocate(HttpProxyHandler.BUFFER_SIZE);
    /** The response head as read so far, and the body bytes still to come once it is complete (-1: until the server closes). */
    public final StringBuilder head = new StringBuilder();
    public boolean headDone;
    public long bodyLeft;

    public TunnelRequestHandler(HandlerPool pool) {
        this.pool = pool;
    }

    @Override
    public void init(int connectionId, ProxyCallbacks owner, ProxyBuffer clientWriteBuffer,
            ProxyBuffer clientReadBuffer, HttpRequest request, InetSocketAddress remote, SelectionKey serverKey,
            ResponseCache cache, boolean tunnel, boolean flag10, boolean throttled, boolean flag12,
            CacheSettings cacheSettings, boolean other) {
        logger = LoggerFactory.INSTANCE.loggerFactory.getLogger("RequestHandler" + connectionId);
        this.owner = owner;
        out = clientWriteBuffer;
        in = clientReadBuffer;
        this.request = request;
        this.serverKey = serverKey;
        this.tunnel = tunnel;
        selectionKey = null;
        // Every per-request flag is reset here, since a value left from an earlier request would
        // end this one early or misroute it.
        done = connected = eof = headDone = false;
        connectionStartTime = bytesFromNetwork = 0;
        head.setLength(0);
        toServer = null;
        host = null;
        lastActive = System.currentTimeMillis();
        // Any request that arrives already tunnelled counts as upgraded; a null request is a plain
        // pass-through.
        connect = request != null && "CONNECT".equals(request.requestLine.method);
        upgraded = tunnel && request != null;
        if (request != null) {
            String url = request.requestLine.url;
            // For CONNECT the URL itself is the authority; otherwise the Host header is used,
            // falling back to an absolute URL's authority below.
            String authority = connect ? url : request.headers.get(HttpHeaders.HeaderName.HOST);
            if (url.regionMatches(true, 0, "http://", 0, 7)) {
                int slash = url.indexOf('/', 7);
                authority = authority != null ? authority : url.substring(7, slash < 0 ? url.length() : slash);
                url = slash < 0 ? "/" : url.substring(slash);
            }
            if (authority != null) {
                host = HostNormalizer.normalize(authority);
                int colon = authority.lastIndexOf(':');
                // The port follows the last colon only when that colon comes after any closing
                // bracket, so [::1] gets 80 while [::1]:8443 gives 8443; a bare host also gets 80.
                port = colon > authority.lastIndexOf(']') ? Integer.parseInt(authority.substring(colon + 1).trim()) : 80;
            }
            // CONNECT sends nothing to the server itself; other requests are encoded with the
            // possibly shortened URL.
            toServer = connect ? null : ByteBuffer.wrap(request.toBytes(url));
        }
        whitelisted = host != null && pool.whitelist.contains(host);
    }

    @Override
    public boolean registerWith(Selector selector) {
        try {
            if (host == null) {
                throw new UnknownHostException("No host");
            }
            InetSocketAddress target = new InetSocketAddress(host, port);
            // An unresolved address means the name lookup failed; it is raised as an unknown host
            // so the catch below sends the client a 502.
            if (target.isUnresolved()) {
                throw new UnknownHostException(host);
            }
            // Reuse needs the old key to be valid and its channel connected to the very same
            // address; the key is re-attached to this owner and counts as connected at once.
            if (serverKey != null && serverKey.isValid()
                    && target.equals(((SocketChannel) serverKey.channel()).getRemoteAddress())) {
                selectionKey = serverKey;
                selectionKey.attach(owner);
                onConnected();
            } else {
                // A previous connection to another address is closed rather than kept.
                if (serverKey != null) {
                    serverKey.channel().close();
                }
                SocketChannel channel = SocketChannel.open();
                channel.configureBlocking(false);
                selectionKey = channel.register(selector, SelectionKey.OP_CONNECT, owner);
                // Starting the clock here is what lets hasTimeout fire; it stays 0 for a reused
                // connection.
                connectionStartTime = System.currentTimeMillis();
                // A non-blocking connect may complete immediately; otherwise handleReady finishes
                // it on the OP_CONNECT event.
                if (channel.connect(target)) {
                    onConnected();
                }
            }
            updateOps();
            return true;
        } catch (IOException e) {
            fail(new ProxyException(e.toString(), -1), true, selectionKey);
            return false;
        }
    }

    public void onConnected() {
        connected = true;
        owner.onHandlerReady(this);
        if (connect) {
            tunnel = true;
            out.put(CONNECT_REPLY);
        }
        // In tunnel mode the client input buffer records the server key as its consumer; detach
        // clears it again.
        if (tunnel) {
            in.consumer = selectionKey;
        }
    }

    @Override
    public void handleReady(SelectionKey key) throws IOException {
        lastActive = System.currentTimeMillis();
        SocketChannel channel = (SocketChannel) key.channel();
        if (key.isConnectable()) {
            try {
                // false means the connect is still in progress, so the handler waits for the next
                // event.
                if (!channel.finishConnect()) {
                    return;
                }
            } catch (IOException e) {
                fail(new ProxyException(e.toString(), -1), true, key);
                return;
            }
            onConnected();
        }
        if (key.isWritable()) {
            // The request bytes go first; client bytes are relayed only in tunnel mode and only
            // after that, and a negative count from writeTo marks eof.
            if (toServer != null && toServer.hasRemaining()) {
                channel.write(toServer);
            } else if (tunnel && in.writeTo(channel, logger, Long.MAX_VALUE) < 0) {
                eof = true;
            }
        }
        if (key.isReadable()) {
            fromServer.clear().limit(Math.min(fromServer.capacity(), out.freeSpace()));
            int n = channel.read(fromServer);
            fromServer.flip();
            if (n < 0) {
                eof = true;
            } else if (n > 0) {
                bytesFromNetwork += n;
                if (!tunnel) {
                    // scanResponse reads by absolute index, leaving the position where it was so
                    // put copies the same bytes to the client.
                    scanResponse();
                }
                out.put(fromServer);
            }
        }
        // A tunnel ends only once the client has had every byte, since its owner closes at once.
        done = !tunnel && headDone && bodyLeft == 0 || eof && (!tunnel || out.remaining() == 0);
        if (!done) {
            updateOps();
        }
    }

    /** Follows the response head and body through the bytes just read. */
    public void scanResponse() {
        int i = fromServer.position();
        // The head is copied byte by byte as Latin-1 chars, and only its last four chars are
        // searched for the blank line, so each byte costs constant work; a negative start index is
        // treated as 0.
        while (i < fromServer.limit() && !headDone) {
            head.append((char) (fromServer.get(i++) & 0xff));
            if (head.indexOf("\r\n\r\n", head.length() - 4) >= 0) {
                headDone = true;
                bodyLeft = bodyLength();
            }
        }
        if (headDone && bodyLeft > 0) {
            // The rest of the chunk after the head counts toward the body but never below zero,
            // e.g. bodyLeft 5 with 8 bytes left gives 0; bodyLeft -1 is never reduced.
            bodyLeft -= Math.min(bodyLeft, fromServer.limit() - i);
        }
    }

    public long bodyLength() {
        try {
            String[] lines = head.toString().split("\r\n");
            // The status is the second space-separated word of the status line, e.g. HTTP/1.1 404
            // Not Found gives 404, and is reported to the owner.
            int status = Integer.parseInt(lines[0].split(" ")[1]);
            owner.setStatusCode(status);
            // Informational, 204 and 304 replies and any reply to HEAD have no body, whatever
            // their headers say.
            if (status < 200 || status == 204 || status == 304 || "HEAD".equals(request.requestLine.method)) {
                return 0;
            }
            for (String line : lines) {
                if (line.regionMatches(true, 0, "Content-Length:", 0, 15)) {
                    return Long.parseLong(line.substring(15).trim());
                }
            }
        } catch (RuntimeException e) {
            logger.warn("Bad response head: {}", e.toString());
        }
        return -1;
    }

    public void updateOps() {
        if (selectionKey == null || !selectionKey.isValid()) {
            return;
        }
        int ops = SelectionKey.OP_CONNECT;
        if (connected) {
            // Write interest is kept only while something waits to be sent, and read interest only
            // while the stream is open and the client buffer has room, so a full client buffer
            // pauses reading from the server.
            boolean pending = toServer != null && toServer.hasRemaining() || tunnel && in.remaining() > 0;
            ops = (pending ? SelectionKey.OP_WRITE : 0) | (!eof && out.freeSpace() > 0 ? SelectionKey.OP_READ : 0);
        }
        selectionKey.interestOps(ops);
    }

    @Override
    public void fill(ProxyBuffer out) {
        if (eof && selectionKey != null && selectionKey.isValid()) {
            // The end of the stream is read again, now that the client has had everything.
            selectionKey.interestOps(SelectionKey.OP_READ);
        } else {
            updateOps();
        }
    }

    /** Keeps the server connection open for the next handler unless it has ended, tunnelled or never connected. */
    @Override
    public SelectionKey detach() {
        SelectionKey key = selectionKey;
        if (in != null) {
            in.consumer = null;
        }
        if (key != null && key.isValid()) {
            // Interest is cleared first, so a kept connection raises no events until another
            // handler registers for it.
            key.interestOps(0);
            if (eof || tunnel || !connected) {
                SocketCloser.QUIET.close(key.channel());
            }
        }
        return key;
    }

    public boolean hasTimeout() {
        // Only a pending connect can time out: once connected, or on a reused connection where the
        // clock never started, this is false, and a null timeout disables it.
        Long timeout = getConnectionTimeout();
        return !connected && connectionStartTime != 0 && timeout != null
                && System.currentTimeMillis() - connectionStartTime > timeout;
    }

    /** Ends the request: a 502 to the client if asked and not yet connected, and the server connection closed. */
    public void fail(ProxyException e, boolean reply, SelectionKey key) {
        logger.warn("Request to {} failed: {}", host, e.getMessage());
        // Once connected, response bytes may already be in out, so a 502 is added only before
        // that.
        if (reply && !connected) {
            out.put(BAD_GATEWAY);
        }
        if (key != null) {
            SocketCloser.QUIET.close(key.channel());
        }
        // Both flags are set so the handler reads as finished even when there was no key to close.
        eof = true;
        done = true;
    }

    @Override
    public String getKey() {
        return host;
    }

    @Override
    public Long getConnectionTimeout() {
        return pool.connectTimeoutMillis;
    }

    @Override
    public ConnectionType getConnectionType() {
        return pool.settings.activeConnectionType;
    }

    @Override
    public String getLocalAddress() {
        try {
            // A null key or a closed channel throws here, and either case yields null.
            return String.valueOf(((SocketChannel) selectionKey.channel()).getLocalAddress());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
