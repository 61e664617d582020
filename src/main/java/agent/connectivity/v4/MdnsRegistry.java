/*
 * Runs mDNS lookups for TXT records on the local network. createRegistries collects the valid
 * addresses of the interfaces for the current connection type and, under the list's lock, rebuilds
 * one JmDNS registry per address. queryTxt then takes a snapshot of that list and asks each
 * registry in turn. Until createRegistries has succeeded the list is empty, and queryTxt hands
 * null to its callback.
 */
package agent.connectivity.v4;

import android.content.Context;

import app.config.policy.BuildFlags;
import app.config.policy.Callback;
import app.agent.core.errors.NetworkException;
import app.config.policy.LoggerFactory;
import app.http.host.HostNormalizer;
import app.agent.network.state.AbstractConnectionBase;
import app.agent.util.NetworkUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.MoboJmDNS;
import javax.jmdns.ServiceInfo;

import org.slf4j.Logger;

public class MdnsRegistry implements ServiceHost {
    public static final Logger LOG = LoggerFactory.INSTANCE.loggerFactory.getLogger(MdnsRegistry.class.getSimpleName());
    public final Context context;
    public final AbstractConnectionBase connectionInfo;
    public final List<JmDNS> registries = new ArrayList();

    public MdnsRegistry(Context context, AbstractConnectionBase connectionInfo) {
        this.context = context;
        this.connectionInfo = connectionInfo;
    }

    /**
     * Throws NetworkException when no interface address is valid, or when creating a registry
     * fails for every address; in the second case the old registries are already closed and the
     * list is left empty.
     */
    public final void createRegistries() throws NetworkException, SocketException {
        HashSet<InetAddress> ifaceAddrs = new HashSet<>();
        List<NetworkInterface> interfaces;
        try {
            interfaces = NetworkUtil.getInterfaces(this.context, NetworkUtil.getInterfaceType(this.connectionInfo.connectionType));
        } catch (NetworkException ex) {
            // A failed interface lookup counts as having no interfaces, so the caller gets the "No
            // valid interface address" exception instead of the original one.
            interfaces = Collections.emptyList();
        }
        for (NetworkInterface networkInterface : interfaces) {
            Enumeration<InetAddress> e = networkInterface.getInetAddresses();
            while (e.hasMoreElements()) {
                InetAddress inetAddr = e.nextElement();
                if (HostNormalizer.isValidAddress(inetAddr, null, null)) {
                    // The set keeps an address that shows up on two interfaces from getting two
                    // registries.
                    ifaceAddrs.add(inetAddr);
                }
            }
        }
        if (!ifaceAddrs.isEmpty()) {
            LOG.warn("mDNS: ifaceAddrs: {}", ifaceAddrs);
            synchronized (this.registries) {
                // the previous registries are closed first, so that their sockets and threads end
                for (JmDNS registry : this.registries) {
                    try {
                        registry.close();
                    } catch (IOException e) {
                        LOG.warn("mDNS: error closing registry {}/{}", registry, e);
                    }
                }
                this.registries.clear();
                // An address whose registry cannot be created is logged and skipped, so the list
                // can end up shorter than the address set.
                for (InetAddress addr : ifaceAddrs) {
                    try {
                        this.registries.add(MoboJmDNS.create(addr));
                    } catch (IOException e) {
                        LOG.warn("mDNS: error creating registry for {}/{}", addr, e);
                    }
                }
                LOG.warn("mDNS: registries: {}", this.registries);
                if (this.registries.isEmpty()) {
                    throw new NetworkException("Unable to create registries");
                }
            }
            return;
        }
        throw new NetworkException("No valid interface address");
    }

    /**
     * Tries every query name against each registry, waiting up to 30000 ms per lookup, and stops
     * at the first answer that carries the key. The callback then gets that key's value, or null.
     */
    public final void queryTxt(String[] queries, String type, String domain, String key, Callback<String> callback) {
        BuildFlags.check(callback != null);
        // The copy is taken under the lock so the slow lookups can run without holding it, and
        // createRegistries can rebuild the list meanwhile.
        List<JmDNS> copy = new ArrayList<>();
        synchronized (this.registries) {
            copy.addAll(this.registries);
        }
        ServiceInfo info = null;
        // stop at the first registry that answers with the wanted TXT key
        registryLoop:
        for (JmDNS registry : copy) {
            LOG.warn("mDNS: querying registry {}", registry);
            for (String query : queries) {
                LOG.warn("mDNS: querying for {}", query);
                try {
                    info = MoboJmDNS.getServiceInfo(registry, type + domain, query, 30000L, false);
                    LOG.warn("mDNS: getServiceInfo: returned {}", info);
                    if (!(info == null || info.getPropertyString(key) == null)) {
                        break registryLoop;
                    }
                } catch (NetworkException e) {
                    BuildFlags.checkWithMessage(false, "registry must be created using MoboJmDNS");
                }
            }
        }
        // info keeps the last lookup's result even when it lacked the key, so the callback also
        // gets null in that case; with no registries or no queries, info is null from the start.
        if (info == null) {
            callback.callback(null);
        } else {
            callback.callback(info.getPropertyString(key));
        }
    }
}
