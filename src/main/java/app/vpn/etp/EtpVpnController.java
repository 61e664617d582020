/*
 * Specializes the base VPN controller for a configuration format that also carries IPv4 and IPv6
 * DNS host lists and DNS test hosts. A configuration, whether just received or reloaded from the
 * CONFIGURE_RESPONSE file, goes through applyConfigurationResponse, which hands it to the base
 * class first and then rebuilds dnsHosts and dnsTestHosts from it. User-control state is read back
 * from the configuration field. It also fixes the platform name, backoff arguments and refresh
 * interval, and builds settings from a config value plus a stored secret.
 */
package app.vpn.etp;

import com.melvinor.akamai.protocol.CasConfigurationResponse;
import com.melvinor.akamai.protocol.TestOffNetResponse;
import com.melvinor.akamai.protocol.etp.EtpConfigurationResponse;
import com.melvinor.akamai.protocol.wirerepresentation.ParserAPI;

import app.vpn.control.BaseVpnController;
import app.agent.vpn.settings.ProtectionSettings;
import app.config.policy.Charsets;
import app.config.policy.ConfigKey;
import app.config.policy.AgentSettings;
import app.config.policy.FileStore;
import app.agent.core.errors.NetworkException;
import app.agent.platform.vpn.ResponseParser;
import app.config.policy.PreferenceStore;
import app.config.policy.TaskScheduler;
import agent.connectivity.v4.Notifier;

import java.util.HashSet;
import java.util.Set;

public class EtpVpnController extends BaseVpnController {
    /**
     * Stays null until a configuration of the ETP subtype has been applied, and getDnsTestHosts
     * returns it as is, so callers may receive null.
     */
    public Set<String> dnsTestHosts;

    public EtpVpnController(AgentSettings agentSettings, ResponseParser responseParser, ParserAPI parserAPI, TaskScheduler scheduler, PreferenceStore preferenceStore, Notifier notifier) {
        super(agentSettings, responseParser, parserAPI, scheduler, preferenceStore, notifier);
    }

    @Override
    public boolean loadLastConfiguration() {
        // True only when the file existed and both parsing and applying finished; any exception is
        // logged and reported as false.
        boolean isLoaded = false;
        try {
            if (FileStore.exists(CONFIGURE_RESPONSE)) {
                String json = new String(FileStore.readBytes(CONFIGURE_RESPONSE), Charsets.UTF_8);
                // Parsing as the ETP subtype lets the override below recognize the result and fill
                // the DNS sets.
                CasConfigurationResponse config = (CasConfigurationResponse) parserAPI.parseResponse(EtpConfigurationResponse.class, json);
                applyConfigurationResponse(config);
                isLoaded = true;
            }
        } catch (Exception ex) {
            LOG.error("Unable to read last configuration", ex);
        }
        return isLoaded;
    }

    @Override
    public void applyConfigurationResponse(CasConfigurationResponse response) {
        super.applyConfigurationResponse(response);
        // Other response types keep whatever DNS sets were set before.
        if (response instanceof EtpConfigurationResponse) {
            EtpConfigurationResponse etpConfig = (EtpConfigurationResponse) response;
            // IPv4 and IPv6 hosts are merged into one HashSet, so a host listed in both appears
            // once.
            HashSet<String> dnsHosts = toHostSet(etpConfig.dns_hosts_v4);
            dnsHosts.addAll(toHostSet(etpConfig.dns_hosts_v6));
            this.dnsHosts = dnsHosts;
            this.dnsTestHosts = toHostSet(etpConfig.dns_test);
        }
    }

    @Override
    public Set<String> getDnsTestHosts() throws NetworkException {
        return this.dnsTestHosts;
    }

    @Override
    public boolean isUserControlEnabled() {
        // Expects any stored configuration to be the ETP subtype, since the cast is unconditional.
        EtpConfigurationResponse etpConfigurationResponse = (EtpConfigurationResponse) this.configuration;
        // A null configuration or any value other than "enable" in any letter case (for example
        // "ENABLE" passes, "enabled" does not) gives false, because equalsIgnoreCase(null) is
        // false.
        return "enable".equalsIgnoreCase(etpConfigurationResponse == null ? null : etpConfigurationResponse.user_control);
    }

    @Override
    public boolean checkOffNet(TestOffNetResponse response) {
        LOG.warn("Auth: offnet={}", !response.on_net);
        // An on-net response never leads to authorization; off-net defers entirely to
        // shouldAuthorize.
        if (!response.on_net) {
            return shouldAuthorize();
        }
        return false;
    }

    @Override
    public String getPlatform() {
        return "laptop";
    }

    @Override
    public ProtectionSettings loadSettings() throws NetworkException {
        String secret;
        ProtectionSettings protectionSettings = new ProtectionSettings();
        protectionSettings.entitlementCode = getConfigValue(ConfigKey.SPS_ENTITLEMENTCODE);
        // Fall back when the primary secret cannot be read
        try {
            secret = this.secretStore.readSecret();
        } catch (NetworkException e) {
            // Only a NetworkException from the primary read triggers the fallback; a
            // NetworkException from the fallback itself propagates to the caller.
            secret = this.secretStore.readFallbackSecret();
        }
        protectionSettings.secret = secret;
        // The device id is always left empty in these settings.
        protectionSettings.deviceId = "";
        return protectionSettings;
    }

    @Override
    public long computeBackoff(long delay) {
        return backoff(delay, 20, 10);
    }

    @Override
    public long getRefreshIntervalMillis() {
        // 300000 ms is a refresh every five minutes.
        return 300000;
    }
}
