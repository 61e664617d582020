/*
 * Declares the operations a VPN controller offers: storing credentials, applying the responses of
 * register, configuration, rotate-key and authorize exchanges, answering lifecycle is-queries, and
 * returning settings, host sets and account values, many of which may throw NetworkException. It
 * extends ResponseCache.Listener, so any implementation also receives that listener's callbacks.
 * In this document, EtpVpnController overrides the configuration, off-net and settings members,
 * and ProtectionNotificationManager consults isUserControlEnabled to gate its UI.
 */
package app.vpn.control;

import com.melvinor.akamai.protocol.CasAuthorizeResponse;
import com.melvinor.akamai.protocol.CasConfigurationResponse;
import com.melvinor.akamai.protocol.CasRegisterResponse;
import com.melvinor.akamai.protocol.CasRotateKeyResponse;
import com.melvinor.akamai.protocol.TestOffNetResponse;

import app.agent.vpn.settings.ProtectionSettings;
import app.config.policy.Callback;
import app.agent.core.errors.NetworkException;
import app.common.remote.cache.ResponseCache;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;

public interface VpnController extends ResponseCache.Listener {

    void storeCredentials(String accountKey, String endpoint);

    boolean isPaused();

    long getTimeoutMillis();

    void clearState();

    void resetState();

    /**
     * The addresses arrive through the callback rather than as a return value, so callers must not
     * expect them when this method returns.
     */
    void resolveAddresses(Callback<List<InetAddress>> callback);

    boolean isInitialized();

    void refresh();

    boolean isRecoverableError(Exception e);

    boolean isConfigured();

    boolean isRegistered();

    void applyRegisterResponse(CasRegisterResponse response);

    boolean isProvisioned();

    /**
     * EtpVpnController runs the base handling first and then rebuilds its DNS host sets from the
     * same response.
     */
    void applyConfigurationResponse(CasConfigurationResponse configurationResponse);

    void applyRotateKeyResponse(CasRotateKeyResponse response);

    ProtectionSettings getSettings();

    void setSettings(ProtectionSettings settings);

    boolean isAuthorized();

    boolean isConnected();

    void applyAuthorizeResponse(CasAuthorizeResponse response);

    String getProfileId() throws NetworkException;

    ProtectionSettings loadSettings() throws NetworkException;

    boolean isAddressAllowed(InetSocketAddress address);

    long getLastUpdateTime();

    String getPlatform();

    /**
     * ProtectionNotificationManager combines this flag with base-class answers for UI enablement,
     * protection enablement, the toggle and the app bar.
     */
    boolean isUserControlEnabled();

    int getCheckCount() throws NetworkException;

    String getEntitlementCode() throws NetworkException;

    Set<String> getDnsHosts(boolean refresh) throws NetworkException;

    String getSecret();

    boolean isActive();

    String getHostName() throws NetworkException;

    String getServerHost();

    String getUsername() throws NetworkException;

    Set<String> getAllowedHosts() throws NetworkException;

    boolean isHostAllowed(String host);

    String getCertificate() throws NetworkException;

    String getAccountId() throws NetworkException;

    String getEndpoint() throws NetworkException;

    String getDeviceId();

    void setUserControl(boolean userControl);

    Set<String> getDnsTestHosts() throws NetworkException;

    /**
     * In EtpVpnController the result is true only for an off-net response for which
     * shouldAuthorize also answers true.
     */
    boolean checkOffNet(TestOffNetResponse testOffNetResponse);

    Set<String> getExcludedHosts() ;

    String getAccountKey() throws NetworkException;

    boolean isWifiConnected();

    String getToken();

    String getAccountName() throws NetworkException;

    String getClientVersion();

    void reload();
}
