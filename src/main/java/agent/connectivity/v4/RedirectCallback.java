/*
 * Receives the TXT value from a local-services lookup. If the network is unchanged, it records the
 * value as the protected network id, and an empty value schedules another scan through ScanTask.
 */
package agent.connectivity.v4;

import app.config.policy.Callback;
import app.config.policy.TaskScheduler;
import app.agent.text.utils.StringUtils;

public class RedirectCallback implements Callback<String> {
    public final ServiceScanner owner;

    public RedirectCallback(ServiceScanner owner) {
        this.owner = owner;
    }

    @Override
    public void callback(String txt) {
        VpnPauseController.LOGGER.warn("localServices: TXT {}", txt);
        // The manager's last connection name must still equal the SSID the scanner captured, so a
        // result that arrives after a network change is dropped.
        if (this.owner.manager.lastConnectionName.equals(this.owner.networkInfo.ssid)) {
            this.owner.manager.updateProtectedNetworkId(txt, this.owner.networkInfo.connectionType != null ? this.owner.networkInfo.connectionType.name() : null);
            if (StringUtils.isEmpty(txt)) {
                TaskScheduler.INSTANCE.schedule(new ScanTask(this.owner), 0L, 0L);
            }
        }
    }
}
