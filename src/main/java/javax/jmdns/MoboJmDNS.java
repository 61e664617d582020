/*
 * Wraps JmDNS.create so each registry it makes is recorded, and lets getServiceInfo run only on a
 * recorded registry, throwing NetworkException for any other.
 */
package javax.jmdns;

import app.agent.core.errors.NetworkException;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** Creates the registries the agent queries, and resolves services only on those. */
public final class MoboJmDNS {
    /**
     * Weak keys let a dropped registry be garbage-collected; the Boolean is never read, only
     * whether the key is present.
     */
    private static final Map<JmDNS, Boolean> CREATED = Collections.synchronizedMap(new WeakHashMap<>());

    private MoboJmDNS() {
    }

    public static JmDNS create(InetAddress address) throws IOException {
        JmDNS registry = JmDNS.create(address);
        CREATED.put(registry, Boolean.TRUE);
        return registry;
    }

    /** Blocks up to timeoutMs; null if nothing answered. */
    public static ServiceInfo getServiceInfo(JmDNS registry, String type, String name, long timeoutMs,
                                             boolean persistent) throws NetworkException {
        if (!CREATED.containsKey(registry)) {
            throw new NetworkException("registry not created by MoboJmDNS");
        }
        // JmDNS takes persistent before the timeout, the reverse of this method's order.
        return registry.getServiceInfo(type, name, persistent, timeoutMs);
    }
}
