package app.shared.protection.monitor.network;

import app.shared.status.StatusListener;
import app.vpn.control.VpnController;

/**
 * The status side's view of device registration: registered means the VPN controller holds a
 * registration.
 */
public class NetworkMonitor {
    public final VpnController vpnController;

    public NetworkMonitor(VpnController vpnController) {
        this.vpnController = vpnController;
    }

    /** The status asks {@link #isRegistered()} when it needs it, so the listener is not kept. */
    public void registerProtectionStatusChangeListener(StatusListener listener) {
    }

    public boolean isRegistered() {
        return vpnController.isRegistered();
    }
}
