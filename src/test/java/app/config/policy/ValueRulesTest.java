/*
 * Checks the small value types of the policy package: region parsing, the security test and
 * equality of connection info and addresses, and the two savings totals. Each test builds its
 * values directly and shares no state with the others.
 */
package app.config.policy;

import static com.mobophiles.agent.messaging.model.ConnectionType.*;
import static org.junit.Assert.*;

import java.net.Inet6Address;
import java.net.InetAddress;

import org.junit.Test;

public class ValueRulesTest {

    @Test
    public void serverRegionParsesCodesInAnyCaseElseAuto() {
        // A lowercase code still maps to its constant, so parsing ignores case.
        assertEquals(ServerRegion.US_WEST, ServerRegion.parse("us_west"));
        // Both "AutoSelect" and an unknown code such as "mars" come back as AUTO.
        assertEquals(ServerRegion.AUTO, ServerRegion.parse("AutoSelect"));
        assertEquals(ServerRegion.AUTO, ServerRegion.parse("mars"));
    }

    @Test
    public void connectionTypeInfoSecurityAndEquality() {
        // The status string is compared by case: "SECURED" counts as secure and "secured" does
        // not, while a MOBILE connection counts as secure even with a null status.
        assertTrue(new ConnectionTypeInfo(WIFI, "SECURED", WifiSecurityType.WPA2).isSecure());
        assertFalse(new ConnectionTypeInfo(WIFI, "secured", WifiSecurityType.WPA2).isSecure());
        assertTrue(new ConnectionTypeInfo(MOBILE, null, WifiSecurityType.NOT_APPLICABLE).isSecure());
        assertEquals(NONE, new ConnectionTypeInfo().connectionType);

        ConnectionTypeInfo a = new ConnectionTypeInfo(WIFI, "SECURED", WifiSecurityType.WPA2);
        // The security type given as the string "WPA2" builds a value equal to one given the enum
        // constant.
        ConnectionTypeInfo b = new ConnectionTypeInfo(WIFI, "SECURED", "WPA2");
        assertEquals(a, b);
        // The ssid takes part in equality, and once both sides match again their hash codes agree
        // too.
        a.ssid = "home";
        assertNotEquals(a, b);
        b.ssid = "home";
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
    }

    @Test
    public void connectionAddressesEqualByTypeAndAddresses() throws Exception {
        ConnectionAddresses a = new ConnectionAddresses(WIFI);
        ConnectionAddresses b = new ConnectionAddresses(WIFI);
        // Both sides hold the same loopback address object, so only the type and the addresses can
        // differ.
        a.ipv4Address = b.ipv4Address = InetAddress.getByName("127.0.0.1");
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        // An IPv6 address on one side only is enough to break equality, and so is the connection
        // type alone.
        b.ipv6Address = (Inet6Address) InetAddress.getByName("::1");
        assertNotEquals(a, b);
        assertNotEquals(a, new ConnectionAddresses(MOBILE));
        assertFalse(new ConnectionAddresses(NONE).hasAnyAddress());
    }

    @Test
    public void savingsTotalsAddTotalHitsMissesAndBaseline() {
        SavingsStats stats = new SavingsStats();
        stats.total = 100L;
        stats.cacheHits = 5L;
        stats.cacheMisses = 3L;
        stats.wifiHits = 4L;
        stats.wifiMisses = 1L;
        stats.baseline = 2L;
        // 100 + 5 + 3 + 2 = 110: the total, the cache hits, the cache misses and the baseline.
        assertEquals(110L, (long) stats.totalCacheSavings());
        // 100 + 4 + 1 + 2 = 107, the same sum with the wifi counters.
        assertEquals(107L, (long) stats.totalWifiSavings());
    }
}
