/*
 * Starts on-net blocking detection. For each configured auth provider that has service names, it
 * stores that provider's query parameters in its fields and asks the manager to run the lookup,
 * with RedirectCallback handling the result.
 */
package agent.connectivity.v4;

import com.mobophiles.common.config.AuthProviderConfig;
import com.mobophiles.common.config.MoboConfigInstance;

import app.config.policy.Callback;
import app.config.policy.ConnectionTypeInfo;

public class ServiceScanner implements Runnable {
    public final Callback<String> callback = new RedirectCallback(this);
    public final VpnPauseController manager;
    public final ConnectionTypeInfo networkInfo;
    /**
     * Stays at 0 for the first queries; only ScanTask retries raise it.
     */
    public int scanCount = 0;
    public String serviceDomain;
    public String[] serviceNames;
    public String serviceType;
    public String txtKey;

    public ServiceScanner(VpnPauseController manager, ConnectionTypeInfo networkInfo) {
        this.manager = manager;
        this.networkInfo = networkInfo;
    }

    @Override
    public void run() {
        for (AuthProviderConfig providerConfig : MoboConfigInstance.get().getGlobal().getAuthProvider().values()) {
            // These fields are rewritten for each provider and read later by ScanTask, so a retry
            // uses the values of the last provider that had service names.
            this.serviceNames = providerConfig.getOnNetBlockingServiceNames();
            // A provider with no names is skipped, and the type, domain and key stay as set by the
            // previous provider.
            if (this.serviceNames.length == 0) {
                VpnPauseController.LOGGER.debug("localServices: Skipping checking on net blocking services");
            } else {
                this.serviceType = providerConfig.getOnNetBlockingServiceType();
                this.serviceDomain = providerConfig.getOnNetBlockingServiceDomain();
                this.txtKey = providerConfig.getOnNetBlockingTXTKey();
                this.manager.runLocalServicesQuery(this.scanCount, this.serviceNames, this.serviceType, this.serviceDomain, this.txtKey, this.callback);
            }
        }
    }
}
