package app.agent.platform.vpn;

/** How the agent receives traffic. */
public enum ConnectionMode {
    PROXY, VPN
}
