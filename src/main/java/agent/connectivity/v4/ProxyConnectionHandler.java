/*
 * Supplies the Android-side facts the base connection class needs: the active network type, its
 * SSID and security, captive-portal status, and whether tracking is active. setGlobalVars copies
 * the current connection into the shared globals, asks the policy whether traffic should be
 * redirected, and then publishes the policy's state to the proxy tracker.
 */
package agent.connectivity.v4;

import android.content.Context;

import com.mobophiles.agent.messaging.model.ConnectionType;
import com.mobophiles.common.config.DataCompressionProxyForwardingConfig;
import com.mobophiles.common.config.DataCompressionProxyManager;

import app.agent.connectivity.PermissionUtil;
import app.agent.core.AppSettings;
import app.config.policy.ConfigKey;
import app.config.policy.AgentSettings;
import app.agent.core.errors.NetworkException;
import app.agent.network.state.AbstractConnectionBase;
import app.service.EventBus;
import app.agent.proxy.ProxyTracker;
import app.agent.service.ServiceRegistry;
import app.agent.service.StateStore;
import app.agent.service.messaging.MessageFactory;
import app.agent.util.NetworkUtil;

import javax.inject.Inject;

/**
 * Connection state is read from Android's active network. When global state is refreshed, this
 * handler may enable the data compression proxy through Notifier.
 */
public class ProxyConnectionHandler extends AbstractConnectionBase {
    public final Context context;
    public ProxyTracker proxyTracker;
    public final DataCompressionProxyManager proxyManager;
    public final Notifier notifier;

    @Inject
    public ProxyConnectionHandler(Context context, EventBus eventBus, MessageFactory messageFactory, AgentSettings preferences, StateStore stateStore, ProxyTracker proxyTracker, AppSettings settings, DataCompressionProxyManager proxyManager, Notifier notifier, ServiceRegistry services) {
        super(eventBus, preferences, settings, messageFactory, stateStore, services);
        this.context = context;
        this.proxyTracker = proxyTracker;
        this.proxyManager = proxyManager;
        this.notifier = notifier;
    }

    @Override
    public ConnectionType fetchNetworkInfo(String[] ssid, boolean[] isSecured) {
        ConnectionType networkType = NetworkUtil.getActiveNetwork(this.context);
        LOG.warn("onConnectionChange without networkInfo: getActiveNetwork={}", networkType);
        if (ssid.length > 0) {
            String cName;
            // Without permissions, a Wi-Fi network's SSID is not read and the placeholder
            // "NON-SECURED" is used instead; other network types always read the name.
            if (networkType != ConnectionType.WIFI || PermissionUtil.hasPermissions(this.context)) {
                cName = NetworkUtil.getSsid(this.context, networkType);
            } else {
                LOG.debug("Q: missing permissions treat all wifi as NON_SECURED");
                cName = "NON-SECURED";
            }
            ssid[0] = cName;
        }
        if (isSecured.length > 0) {
            isSecured[0] = NetworkUtil.isSecured(this.context, networkType);
        }
        return networkType;
    }

    @Override
    public Boolean hasCaptivePortal() {
        return NetworkUtil.hasCaptivePortal(this.context);
    }

    @Override
    public boolean isActive() {
        // Active only when enabled and not paused; either flag on its own turns it off.
        if (!this.enabled || this.paused) {
            return false;
        }
        return true;
    }

    @Override
    public void setGlobalVars(boolean forcePassword) {
        // The globals are overwritten only when a connection type is known, so a null type leaves
        // the earlier values in place.
        if (this.connectionType != null) {
            this.globals.connectionType = this.connectionType;
            this.globals.enabled = this.enabled;
        }
        LOG.debug("setGlobalVars - connectionType={}, connectionSubType={}, effectiveOptimizationLevel={}", this.connectionType, this.connectionSubType, this.optimizationLevel);
        // The proxy is enabled only when all of these hold: the policy approves this connection,
        // the proxy setting is on, and either debug logging is on or a DCP region other than
        // AUTOSELECT is chosen.
        if (this.policy.evaluate(this.connectionType, this.connectionSubType, PermissionUtil.resolveMode(this.context, this.connectionType, this.settings, forcePassword), this.settings, this.optimizationLevel) && this.settings.isProxyEnabled() && (LOG.isDebugEnabled() || !this.settings.getString(ConfigKey.DCP_SERVER_REGION).equals("AUTOSELECT"))) {
            try {
                DataCompressionProxyForwardingConfig proxyConfig = this.proxyManager.getDcpConfig();
                this.notifier.enableProxy("DCP: " + proxyConfig.getProxyHostname() + ":" + proxyConfig.getProxyPort(), 1);
            } catch (NetworkException e) {
                LOG.error(e.getMessage());
            }
        }
        // Runs whether or not the proxy was enabled, so the tracker always gets the policy's
        // latest state.
        this.proxyTracker.setState(this.policy.getState());
    }
}
