package agent.vpn.auth.status;

/** What the VPN controller reports about its authorization providers. */
public interface VpnStatus {
    boolean areAuthProvidersRegistered();
}
