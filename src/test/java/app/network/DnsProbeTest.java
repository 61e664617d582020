/*
 * Exercises DnsProbe against a local DnsStub: the one-shot authorized probe, the retrying probe
 * with its callback and deadline, and the EDNS option it attaches to queries. Between steps the
 * test reconfigures the stub through its fields (etpa, badNames, address). It counts probes by
 * reading the stub's query log, and clears that log first where an exact count matters.
 */
package app.network;

import static org.junit.Assert.*;

import app.stubs.DnsStub;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.xbill.DNS.SocketBinder;

public class DnsProbeTest {
    /**
     * One server address and one probe name, shared by every probe call in this class.
     */
    static final Set<String> SERVER = Set.of("127.0.0.1"), NAMES = Set.of("probe.test");

    /** Queries of this test's name (a controller's probe from another test may still be retrying). */
    static long probes(DnsStub dns) {
        // Query names carry DNS's trailing root dot, so the filter compares against "probe.test."
        // rather than "probe.test".
        return dns.queries.stream().filter(q -> q.getQuestion().getName().toString().equals("probe.test.")).count();
    }

    @Test
    public void probing() throws Exception {
        AtomicInteger bound = new AtomicInteger();
        // Counts calls to either bind overload, to show that the probe hands exactly one socket to
        // the binder.
        SocketBinder binder = new SocketBinder() {
            public void bind(DatagramSocket socket) { bound.incrementAndGet(); }
            public void bind(Socket socket) { bound.incrementAndGet(); }
        };
        try (DnsStub dns = new DnsStub("127.0.0.2", true)) {
            assertTrue(DnsProbe.probeAuthorized("d", SERVER, NAMES, Set.of("127.0.0.9", "127.0.0.2"), true, binder));
            assertEquals(1, bound.get());
            assertFalse(DnsProbe.probeAuthorized("d", SERVER, NAMES, Set.of("127.0.0.3"), false, null));
            // With the stub's etpa flag off, even an answer that matches fails the probe.
            dns.etpa = false;
            assertFalse(DnsProbe.probeAuthorized("d", SERVER, NAMES, Set.of("127.0.0.2"), true, null));
            dns.badNames.add("probe.test");
            dns.queries.clear();
            // Once the name is marked bad, the probe fails after three queries for it, and the
            // clear just above keeps earlier queries out of that count.
            assertFalse(DnsProbe.probeAuthorized("d", SERVER, NAMES, Set.of("127.0.0.2"), false, null));
            assertEquals(3, probes(dns));
        }
    }

    @Test
    public void retrying() throws Exception {
        CountDownLatch called = new CountDownLatch(1);
        try (DnsStub dns = new DnsStub("127.0.0.2", false)) {
            // only an answer naming the probed server itself counts
            assertFalse(DnsProbe.probeWithRetry("d", SERVER, NAMES, false, null, v -> called.countDown(),
                    200, System.currentTimeMillis() + 10000));
            // At a 200 ms retry interval, 500 ms leaves room for at least one retry after the
            // failed first attempt, and the callback has still not fired.
            Thread.sleep(500);
            assertEquals(1, called.getCount());
            assertTrue(probes(dns) >= 2);
            // Later retries now get the server's own address, so one of them succeeds and fires
            // the callback.
            dns.address = InetAddress.getByName("127.0.0.1");
            assertTrue(called.await(5, TimeUnit.SECONDS));
            // past the deadline nothing more is scheduled
            dns.address = InetAddress.getByName("127.0.0.2");
            dns.queries.clear();
            // A deadline of 1 ms after the epoch has already passed, so only the first attempt is
            // made, and fail() would throw if the callback were ever reached.
            assertFalse(DnsProbe.probeWithRetry("d", SERVER, NAMES, false, null, v -> fail(), 100, 1));
            Thread.sleep(400);
            assertEquals(1, probes(dns));
        }
    }

    @Test
    public void ednsOption() throws Exception {
        assertEquals(26946, DnsProbe.buildEdnsOption("dev-1").getCode());
        // The EDNS option wire format is a two-byte code, then a two-byte length, then the data:
        // 0x6942 is 26946, and 0, 5 is the length of the five bytes of "dev-1".
        assertArrayEquals(new byte[] {0x69, 0x42, 0, 5, 'd', 'e', 'v', '-', '1'}, DnsProbe.buildEdnsOption("dev-1").toWire());
    }
}
