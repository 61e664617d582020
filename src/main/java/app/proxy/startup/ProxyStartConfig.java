/*
 * Carries the collaborators a stats worker is handed at start, as plain public fields with no
 * behaviour of their own.
 */
package app.proxy.startup;

import agent.connectivity.v4.StatHandler;

import app.config.policy.TaskScheduler;
import app.service.events.EventLogger;
import app.vpn.control.VpnController;

/** What the stats worker is started with. */
public class ProxyStartConfig {
    public StatHandler statHandler;
    public EventLogger eventLogger;
    public TaskScheduler scheduler;
    public VpnController vpnController;
}
