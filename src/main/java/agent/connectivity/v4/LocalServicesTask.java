package agent.connectivity.v4;

import app.agent.core.errors.NetworkException;
import app.config.policy.Callback;

import java.net.SocketException;

/**
 * One local-services lookup: builds the registries for the current interfaces, then asks them for
 * the TXT key. The arguments reach queryTxt in the order the caller gives them (type, domain, key).
 */
public class LocalServicesTask implements Runnable {
    public final MdnsRegistry registry;
    public final String[] serviceNames;
    public final String serviceType;
    public final String serviceDomain;
    public final String txtKey;
    public final Callback<String> callback;

    public LocalServicesTask(MdnsRegistry registry, String[] serviceNames, String serviceType,
                             String serviceDomain, String txtKey, Callback<String> callback) {
        this.registry = registry;
        this.serviceNames = serviceNames;
        this.serviceType = serviceType;
        this.serviceDomain = serviceDomain;
        this.txtKey = txtKey;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            registry.createRegistries();
        } catch (NetworkException | SocketException e) {
            // queryTxt still runs, so the callback is called once (with null) and may rescan.
            MdnsRegistry.LOG.warn("localServices: no registries: {}", e.getMessage());
        }
        registry.queryTxt(serviceNames, serviceType, serviceDomain, txtKey, callback);
    }
}
