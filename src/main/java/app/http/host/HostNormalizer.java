package app.http.host;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Locale;

/** Host and address checks. */
public final class HostNormalizer {
    private HostNormalizer() {
    }

    /** The host key of a Host header value: lower case, without the port ("Example.COM:8080" is "example.com"). */
    public static String normalize(String hostHeader) {
        String host = hostHeader.trim().toLowerCase(Locale.ROOT);
        int colon = host.indexOf(':');
        int end = host.startsWith("[") ? host.indexOf(']') + 1 : colon == host.lastIndexOf(':') ? colon : -1;
        return end > 0 ? host.substring(0, end) : host;
    }

    /**
     * An address an mDNS registry is made for: IPv4 and not the wildcard. An IPv6 address may carry
     * no multicast (IPv6 loopback does not), and each query would then wait out its full timeout.
     * The two filters are not used.
     */
    public static boolean isValidAddress(InetAddress address, Object include, Object exclude) {
        return address instanceof Inet4Address && !address.isAnyLocalAddress();
    }
}
