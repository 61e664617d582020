package app.shared.protection.monitor.network;

import app.shared.status.StatusListener;
import app.vpn.control.VpnController;

import java.util.ArrayList;
import java.util.List;

/**
 * The status side's view of device registration: registered means the VPN controller holds a
 * registration.
 */
public class NetworkMonitor {
    public final VpnController vpnController;
    public final List<StatusListener> listeners = new ArrayList<>();

    public NetworkMonitor(VpnController vpnController) {
        this.vpnController = vpnController;
    }

    public synchronized void registerProtectionStatusChangeListener(StatusListener listener) {
        listeners.add(listener);
    }

    public boolean isRegistered() {
        return vpnController.isRegistered();
    }
}
