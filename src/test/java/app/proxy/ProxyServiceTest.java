/*
 * Drives ProxyService with raw HTTP over loopback sockets against an origin server in this same
 * process. setUp points CacheUtilities at the shipped YAML, starts the origin's accept loop, and
 * builds the service with an AgentSettings proxy that answers every call with 0. The service
 * itself starts only on the first connect(), so each test can first change its fields. The origin
 * records each requested path in seen, which lets a test tell whether a request ever reached it.
 * tearDown stops the service and closes the origin socket, which ends the accept loop through its
 * IOException.
 */
package app.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.config.policy.AgentSettings;
import app.config.policy.RuntimeMode;
import com.mobophiles.cacheengine.CacheUtilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Raw HTTP to the proxy, with a keep-alive origin on 127.0.0.1 that answers "hello PATH". */
public class ProxyServiceTest {
    ServerSocket origin;
    ProxyService service;
    /**
     * Paths in the order the origin received them; the tests poll it, with a timeout when they
     * need to wait.
     */
    final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
    /**
     * Holds the "/slow" response back until the test releases it, so that a second request has to
     * queue behind it on the same connection.
     */
    final CountDownLatch slow = new CountDownLatch(1);

    @Before
    public void setUp() throws IOException {
        CacheUtilities.g_yamlPath = "src/main/assets/mobo_config.yml";
        // One logger name for all connections, kept quiet: throttled writes log each write at warn.
        RuntimeMode.testMode = true;
        System.setProperty("org.slf4j.simpleLogger.log.HttpProxyHandler", "error");
        // Port 0 picks a free port, with a backlog of 50, bound to loopback only.
        origin = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(this::serve).start();
        AgentSettings settings = (AgentSettings) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AgentSettings.class}, (p, m, a) -> 0);
        service = new ProxyService(settings, new ProxySettings(), null, null);
    }

    @After
    public void tearDown() throws Exception {
        service.stop();
        origin.close();
        RuntimeMode.testMode = false;
    }

    void serve() {
        try {
            while (true) {
                Socket s = origin.accept();
                new Thread(() -> {
                    try (s) {
                        InputStream in = s.getInputStream();
                        // Keeps reading heads on one connection until readHead returns empty at
                        // end of stream, which is what lets pipelined requests share the
                        // connection.
                        for (String head; !(head = readHead(in)).isEmpty(); ) {
                            String path = head.split(" ")[1];
                            seen.add(path);
                            if (path.equals("/slow")) {
                                slow.await();
                            }
                            // "/big" gets 150,000 bytes for the throttling test, and every other
                            // path gets a short "hello PATH" body.
                            byte[] body = (path.equals("/big") ? "x".repeat(150_000) : "hello " + path).getBytes();
                            s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
                            s.getOutputStream().write(body);
                        }
                    } catch (Exception e) {
                        // Connection gone
                    }
                }).start();
            }
        } catch (IOException e) {
            // Closed by tearDown
        }
    }

    static String readHead(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Reads one byte at a time so nothing past the blank line is consumed, which leaves the
        // body in the stream; at end of stream it returns whatever was read, possibly nothing.
        for (int b; !sb.toString().endsWith("\r\n\r\n") && (b = in.read()) >= 0; ) {
            sb.append((char) b);
        }
        return sb.toString();
    }

    /** A response with its Content-Length body. */
    static String readResponse(InputStream in) throws IOException {
        String head = readHead(in);
        int i = head.indexOf("Content-Length: ");
        // The 16 skips the length of "Content-Length: ", and the value runs to the next CR, so
        // "Content-Length: 12\r\n" gives 12; a head without that header reads no body.
        int length = i < 0 ? 0 : Integer.parseInt(head.substring(i + 16, head.indexOf('\r', i)));
        // ISO-8859-1 turns each byte into exactly one char, so the body keeps its byte length as
        // text.
        return head + new String(in.readNBytes(length), StandardCharsets.ISO_8859_1);
    }

    Socket connect() throws IOException {
        // Starting lazily lets tests set context, proxySettings or idleTimeoutMillis before the
        // service runs.
        if (service.thread == null) {
            service.start();
        }
        Socket s = new Socket(InetAddress.getLoopbackAddress(), service.port);
        // A 10 s read timeout makes a hung proxy fail the test instead of blocking it forever.
        s.setSoTimeout(10000);
        return s;
    }

    String get(String path, String extra) {
        String host = "127.0.0.1:" + origin.getLocalPort();
        // Uses the absolute-form URI that a client sends to a forward proxy; extra must be empty
        // or end in CRLF, and the last CRLF ends the head.
        return "GET http://" + host + path + " HTTP/1.1\r\nHost: " + host + "\r\n" + extra + "\r\n";
    }

    @Test
    public void proxiesRequestsAndPipelinedRequestsInOrder() throws Exception {
        try (Socket s = connect()) {
            OutputStream out = s.getOutputStream();
            out.write(get("/slow", "").getBytes());
            // Waits until the origin holds "/slow" before sending "/next", so that the second
            // request really arrives while the first is still pending.
            assertEquals("/slow", seen.poll(5, TimeUnit.SECONDS));
            out.write(get("/next", "").getBytes());
            HttpProxyHandler h = service.live.iterator().next();
            // Polls until the handler has queued the second request, so the order check below
            // covers true pipelining.
            while (!h.hasPipelinedRequests()) {
                Thread.sleep(10);
            }
            slow.countDown();
            assertTrue(readResponse(s.getInputStream()).endsWith("\r\n\r\nhello /slow"));
            assertTrue(readResponse(s.getInputStream()).endsWith("\r\n\r\nhello /next"));
        }
    }

    @Test
    public void answersLivenessCheckItself() throws Exception {
        try (Socket s = connect()) {
            s.getOutputStream().write(get("/check", "X-Example-Proxy-Validate: MARCO\r\n").getBytes());
            String reply = readResponse(s.getInputStream());
            assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\r\n") && reply.contains("X-Example-Proxy-Validate: POLO\r\n"));
            // The proxy closes the connection after answering the check itself.
            assertEquals(-1, s.getInputStream().read());
            // The check never reached the origin.
            assertEquals(null, seen.poll());
        }
    }

    @Test
    public void blockedTrafficGets503() throws Exception {
        // This is set before connect() starts the service.
        service.context.trafficBlocked = true;
        try (Socket s = connect()) {
            s.getOutputStream().write(get("/blocked", "").getBytes());
            assertTrue(readResponse(s.getInputStream()).startsWith("HTTP/1.1 503 "));
            assertEquals(null, seen.poll());
        }
    }

    @Test
    public void connectTunnelsBothWays() throws Exception {
        try (Socket s = connect()) {
            String target = "127.0.0.1:" + origin.getLocalPort();
            s.getOutputStream().write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n").getBytes());
            assertTrue(readResponse(s.getInputStream()).startsWith("HTTP/1.1 200 "));
            // After the 200, bytes pass straight through the tunnel, so an origin-form request
            // reaches the origin unchanged.
            s.getOutputStream().write("GET /inside HTTP/1.1\r\nHost: x\r\n\r\n".getBytes());
            assertTrue(readResponse(s.getInputStream()).endsWith("hello /inside"));
        }
    }

    @Test
    public void throttledResponseStillArrivesWhole() throws Exception {
        service.proxySettings.maxBytesPerSecond = 100_000;
        try (Socket s = connect()) {
            long start = System.currentTimeMillis();
            s.getOutputStream().write(get("/big", "").getBytes());
            assertTrue(readResponse(s.getInputStream()).endsWith("x".repeat(150_000)));
            // 150,000 bytes at 100,000 bytes per second take about 1.5 s, so the check allows at
            // least 1 s.
            assertTrue(System.currentTimeMillis() - start >= 1000);
        }
    }

    @Test
    public void idleConnectionIsClosed() throws Exception {
        service.idleTimeoutMillis = 300;
        try (Socket s = connect()) {
            // No request is sent: after 300 ms idle the proxy closes the connection, well inside
            // the 10 s read timeout.
            assertEquals(-1, s.getInputStream().read());
        }
    }
}
