/*
 * Stand-in for the management console: the server that agents post their logs and requests to
 * (POST /client/rpc, see MessagePoster). Listens on 127.0.0.1 only.
 */
package app.stubs;

import app.agent.service.messaging.MessageCodec;

import com.mobophiles.agent.messaging.AgentControlMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Decodes each request's headers, keeps what it received and answers with a control message. */
public class ConsoleStub implements AutoCloseable {
    /** One request: its headers (the org under MessageCodec.ORG) and the payload after them. */
    public static class Post {
        public final Map<String, String> headers;
        public final byte[] payload;

        Post(Map<String, String> headers, byte[] payload) {
            this.headers = headers;
            this.payload = payload;
        }
    }

    public final List<Post> received = new CopyOnWriteArrayList<>();
    /** The status answered; the body is sent only with 200. */
    public volatile int status = 200;
    public volatile AgentControlMessage reply = new AgentControlMessage();
    private final HttpServer server;

    /** Listens on 127.0.0.1 at the port, 0 for any free one. */
    public ConsoleStub(int port) throws IOException {
        reply.setIsEnabled(Boolean.TRUE);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/client/rpc", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                Map<String, String> headers = MessageCodec.decodeHeaders(in);
                received.add(new Post(headers, in.readAllBytes()));
            }
            byte[] body = status == 200 ? MessageCodec.encode(reply) : new byte[0];
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
