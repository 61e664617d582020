/*
 * Models the global section as a tree of plain objects: scalar fields first, then nested section
 * classes, each with private fields and getters only. The sections from optimizeConfig through
 * toggleEnabledUIConfig are created with the object. simRestrictionConfig, authProvider,
 * mdnsInterface, bandwidthManagement and optimizeAppsWhitelist have no initializer and stay null
 * when the file omits them. Nothing here checks ranges or how fields relate to each other, so
 * values arrive exactly as the file gives them.
 */
package com.mobophiles.common.config;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.mobophiles.agent.messaging.model.ConnectionType;

/**
 * The global section of the config file. Jackson fills the fields from mobo_config.yml; keys the
 * file does not name keep their Java defaults, and unknown keys are ignored.
 */
public class GlobalConfig {

    /**
     * When a key is absent, booleans default to false, ints and longs to 0 and Strings to null, so
     * a missing key reads as off or zero rather than as an error.
     */
    private boolean saveToSdCard;
    private boolean enableOnReboot;
    /**
     * Null when absent, so every reader must handle a missing level.
     */
    private String logLevel;
    private boolean enabledDefault;
    /**
     * Named as a percentage, but nothing here limits it to 0 to 100.
     */
    private int dynamicCacheTotalSizePercentDefault;
    private boolean enableChromeDataCompressionProxyCaching;
    private boolean showNotificationBar;
    private boolean perSiteShowing;
    private boolean useProcReader;
    private boolean postUsageStatsDefault;
    private boolean statsEnabled;
    private boolean autoUpdate;
    private String serverRegion;
    private boolean wifiVideoThrottlingEnabled;
    private int maxKbps;
    private String debugMode;
    private boolean licenseActive;
    private boolean duplicateResponseDetection;
    private boolean hideDataSaver;
    private boolean wifiPrivacy;
    private boolean hideSecureWifi;
    private boolean hideSafeWeb;
    private boolean hideWifiBoost;
    private boolean activateSecureWifiPurchasing;
    /**
     * An int level, 0 when absent, with no range enforced here.
     */
    private int networksToSecureLevel;
    private boolean allowWifiCompression;
    private int dataWhitelistConfigHashCode;
    /**
     * This and the other long-typed intervals and periods below can hold values beyond the int
     * limit of about 2.1 billion without overflow.
     */
    private long updateNotificationIntervalTime;
    private long freePeriod;
    /**
     * The console settings are independent values: the address is null when absent, and the two
     * ports, the version and the interval are 0. Nothing here chooses between the plain and SSL
     * port based on useSSL.
     */
    private String managementConsoleAddress;
    private int managementConsolePort;
    private int managementConsoleSSLPort;
    private int managementConsoleAgentVersion;
    private long managementConsoleRequestInterval;
    private boolean useSSL;
    private boolean postSystemInfoToMmc;
    /**
     * Kept as text and not parsed as a URL here, so a malformed value is only found by whoever
     * uses it.
     */
    private String downloadUrl;
    private String problemReportServerAddress;
    private boolean problemReportSSL;
    private boolean forwardAllCellularTraffic;
    private boolean protectSecureWifis;
    private boolean autoWhitelistSecureWifis;
    private boolean wifiCaching;
    private boolean placeShifting;
    private long minProviderQueryInterval;
    private long connPollerAlarmInterval;
    private boolean disableNotifications;
    private boolean wifiAllowed;
    private boolean cellularAllowed;
    private boolean allowTethering;
    private boolean usePersistentConnections;
    private boolean dcpForwardingEnabledDefaultUserSetting;
    /**
     * The threshold and its period are a pair of plain numbers. Both default to 0, and nothing
     * here ties one to the other.
     */
    private int unexpectedInitializationDisableThreshold;
    private long unexpectedInitializationDisablePeriodMillis;
    private long secondsBeforeNewWifiSession;
    /**
     * Each section from here through toggleEnabledUIConfig is built with the object, so a file
     * that omits one still yields a section whose fields keep their defaults.
     */
    private OptimizeConfig optimizeConfig = new OptimizeConfig();
    private DnsConfig dns = new DnsConfig();
    private BlacklistConfig blacklistConfig = new BlacklistConfig();
    private WifiBondingConfig wifiBonding = new WifiBondingConfig();
    private RestrictNetworkConfig restrictNetworkConfig = new RestrictNetworkConfig();
    private MitmConfig mitmConfig = new MitmConfig();
    private OpenWifiDetectionConfig openWifiDetectionConfig = new OpenWifiDetectionConfig();
    private SsidSettingsConfig ssidSettingsConfig = new SsidSettingsConfig();
    private BillingConfig billingConfig = new BillingConfig();
    private FeatureConfig feature = new FeatureConfig();
    private SetupWizardConfig setupWizardConfig = new SetupWizardConfig();
    private VpnConfig vpn = new VpnConfig();
    private FeatureUIConfig featureUI = new FeatureUIConfig();
    private ToggleEnabledUIConfig toggleEnabledUIConfig = new ToggleEnabledUIConfig();
    /**
     * No initializer, so this is null when the file omits it, unlike the sections above.
     */
    private SimRestrictionConfig simRestrictionConfig;
    /**
     * Keyed by the strings the file uses. Null, not empty, when absent.
     */
    private Map<String, AuthProviderConfig> authProvider;
    /**
     * Null when absent; no default interface is chosen here.
     */
    private String mdnsInterface;
    /**
     * Null, not an empty map, when the file has no entries.
     */
    private Map<String, BandwidthManagementConfig> bandwidthManagement;
    /**
     * An array rather than a list. It is null when absent and empty only if the file gives an
     * empty list.
     */
    private DataWhitelistAppConfig[] optimizeAppsWhitelist;

    /**
     * The getters below return each field as stored, with no fallback or conversion.
     */
    public boolean isSaveToSdCard() {
        return saveToSdCard;
    }

    public boolean isEnableOnReboot() {
        return enableOnReboot;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public boolean isEnabledDefault() {
        return enabledDefault;
    }

    public int getDynamicCacheTotalSizePercentDefault() {
        return dynamicCacheTotalSizePercentDefault;
    }

    public boolean isEnableChromeDataCompressionProxyCaching() {
        return enableChromeDataCompressionProxyCaching;
    }

    public boolean isShowNotificationBar() {
        return showNotificationBar;
    }

    public boolean isPerSiteShowing() {
        return perSiteShowing;
    }

    public boolean isUseProcReader() {
        return useProcReader;
    }

    public boolean isPostUsageStatsDefault() {
        return postUsageStatsDefault;
    }

    public boolean getStatsEnabled() {
        return statsEnabled;
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public String getServerRegion() {
        return serverRegion;
    }

    public boolean isWifiVideoThrottlingEnabled() {
        return wifiVideoThrottlingEnabled;
    }

    public int getMaxKbps() {
        return maxKbps;
    }

    public String getDebugMode() {
        return debugMode;
    }

    public boolean getLicenseActive() {
        return licenseActive;
    }

    public boolean isDuplicateResponseDetection() {
        return duplicateResponseDetection;
    }

    public boolean isHideDataSaver() {
        return hideDataSaver;
    }

    public boolean isWifiPrivacy() {
        return wifiPrivacy;
    }

    public boolean isHideSecureWifi() {
        return hideSecureWifi;
    }

    public boolean isHideSafeWeb() {
        return hideSafeWeb;
    }

    public boolean isHideWifiBoost() {
        return hideWifiBoost;
    }

    public boolean isActivateSecureWifiPurchasing() {
        return activateSecureWifiPurchasing;
    }

    public int getNetworksToSecureLevel() {
        return networksToSecureLevel;
    }

    public boolean getAllowWifiCompression() {
        return allowWifiCompression;
    }

    /**
     * Returns the stored int as given; it is not computed from optimizeAppsWhitelist here.
     */
    public int getDataWhitelistConfigHashCode() {
        return dataWhitelistConfigHashCode;
    }

    public long getUpdateNotificationIntervalTime() {
        return updateNotificationIntervalTime;
    }

    public long getFreePeriod() {
        return freePeriod;
    }

    public String getManagementConsoleAddress() {
        return managementConsoleAddress;
    }

    public int getManagementConsolePort() {
        return managementConsolePort;
    }

    public int getManagementConsoleSSLPort() {
        return managementConsoleSSLPort;
    }

    public int getManagementConsoleAgentVersion() {
        return managementConsoleAgentVersion;
    }

    public long getManagementConsoleRequestInterval() {
        return managementConsoleRequestInterval;
    }

    public boolean getUseSSL() {
        return useSSL;
    }

    public boolean isPostSystemInfoToMmc() {
        return postSystemInfoToMmc;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getProblemReportServerAddress() {
        return problemReportServerAddress;
    }

    public boolean getProblemReportSSL() {
        return problemReportSSL;
    }

    public boolean isForwardAllCellularTraffic() {
        return forwardAllCellularTraffic;
    }

    public boolean isProtectSecureWifis() {
        return protectSecureWifis;
    }

    public boolean isAutoWhitelistSecureWifis() {
        return autoWhitelistSecureWifis;
    }

    public boolean isWifiCaching() {
        return wifiCaching;
    }

    public boolean isPlaceShifting() {
        return placeShifting;
    }

    public long getMinProviderQueryInterval() {
        return minProviderQueryInterval;
    }

    public long getConnPollerAlarmInterval() {
        return connPollerAlarmInterval;
    }

    public boolean isDisableNotifications() {
        return disableNotifications;
    }

    public boolean isWifiAllowed() {
        return wifiAllowed;
    }

    public boolean isCellularAllowed() {
        return cellularAllowed;
    }

    public boolean isAllowTethering() {
        return allowTethering;
    }

    public boolean getUsePersistentConnections() {
        return usePersistentConnections;
    }

    public boolean getDcpForwardingEnabledDefaultUserSetting() {
        return dcpForwardingEnabledDefaultUserSetting;
    }

    public int getUnexpectedInitializationDisableThreshold() {
        return unexpectedInitializationDisableThreshold;
    }

    public long getUnexpectedInitializationDisablePeriodMillis() {
        return unexpectedInitializationDisablePeriodMillis;
    }

    public long getSecondsBeforeNewWifiSession() {
        return secondsBeforeNewWifiSession;
    }

    /**
     * Returns the section object itself, so changes made through it are seen by every other reader
     * of this config.
     */
    public OptimizeConfig getOptimizeConfig() {
        return optimizeConfig;
    }

    public DnsConfig getDns() {
        return dns;
    }

    public BlacklistConfig getBlacklistConfig() {
        return blacklistConfig;
    }

    public WifiBondingConfig getWifiBonding() {
        return wifiBonding;
    }

    public RestrictNetworkConfig getRestrictNetworkConfig() {
        return restrictNetworkConfig;
    }

    public MitmConfig getMitmConfig() {
        return mitmConfig;
    }

    public OpenWifiDetectionConfig getOpenWifiDetectionConfig() {
        return openWifiDetectionConfig;
    }

    public SsidSettingsConfig getSsidSettingsConfig() {
        return ssidSettingsConfig;
    }

    public BillingConfig getBillingConfig() {
        return billingConfig;
    }

    public FeatureConfig getFeature() {
        return feature;
    }

    public SetupWizardConfig getSetupWizardConfig() {
        return setupWizardConfig;
    }

    public VpnConfig getVpn() {
        return vpn;
    }

    public FeatureUIConfig getFeatureUI() {
        return featureUI;
    }

    public ToggleEnabledUIConfig getToggleEnabledUIConfig() {
        return toggleEnabledUIConfig;
    }

    /**
     * Null when the file has no such section, so callers check before use.
     */
    public SimRestrictionConfig getSimRestrictionConfig() {
        return simRestrictionConfig;
    }

    /**
     * Returns the map itself, so a caller that modifies it changes this config.
     */
    public Map<String, AuthProviderConfig> getAuthProvider() {
        return authProvider;
    }

    /** The network interface local-services (mDNS) lookups run on. */
    public String getMdnsInterface() {
        return mdnsInterface;
    }

    /**
     * Returns the stored map, or null when absent.
     */
    public Map<String, BandwidthManagementConfig> getBandwidthManagement() {
        return bandwidthManagement;
    }

    /**
     * Returns the array itself, not a copy, so writes to its elements change this config.
     */
    public DataWhitelistAppConfig[] getOptimizeAppsWhitelist() {
        return optimizeAppsWhitelist;
    }

    /** Data saver: the level ("0" is off) and whether it applies only while roaming. */
    public static class OptimizeConfig {
        /**
         * Held as text, so levels are compared as strings. The default null is distinct from "0".
         */
        private String level;
        private boolean roamingOnly;

        public String getLevel() {
            return level;
        }

        public boolean isRoamingOnly() {
            return roamingOnly;
        }
    }

    /** Safe DNS. */
    public static class DnsConfig {
        /**
         * enabled and available are separate flags that both default to false; nothing here makes
         * one depend on the other.
         */
        private boolean enabled;
        private boolean available;
        private String defaultEntry;
        private String method;

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isAvailable() {
            return available;
        }

        public String getDefaultEntry() {
            return defaultEntry;
        }

        public String getMethod() {
            return method;
        }
    }

    /** Safe web blacklist. */
    public static class BlacklistConfig {
        private boolean enabled;
        private boolean available;
        /**
         * A single category held as text, null when absent.
         */
        private String blacklistCategory;

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isAvailable() {
            return available;
        }

        public String getBlacklistCategory() {
            return blacklistCategory;
        }
    }

    /** Wi-Fi boost: load balancing and double tap. */
    public static class WifiBondingConfig {
        /**
         * Defaults when absent: flags false, the percent and thresholds 0, policy null. Nothing
         * here bounds lbPercent to 0 to 100.
         */
        private boolean lbEnabled;
        private int lbPercent;
        private int lbWifiThreshold;
        private boolean lbRoaming;
        private boolean enableQualityAutoswitch;
        private boolean resetHandlersOnSwitch;
        private boolean doubleTap;
        /**
         * An int, so it can hold the negative dBm values that RSSI readings take. The default of 0
         * sits above such readings.
         */
        private int dtMinRssi;
        private int goodWifiConnectionsThreshold;
        private int goodWifiReadsThreshold;
        /**
         * Free text, null when absent, with no fixed set of allowed values enforced here.
         */
        private String policy;
        private boolean loadBalanceThrottledRequests;
        private boolean checkBondingAllowed;

        public boolean isLBenabled() {
            return lbEnabled;
        }

        public int getLBpercent() {
            return lbPercent;
        }

        public int getLBwifiThreshold() {
            return lbWifiThreshold;
        }

        public boolean isLBRoaming() {
            return lbRoaming;
        }

        public boolean isEnableQualityAutoswitch() {
            return enableQualityAutoswitch;
        }

        public boolean isResetHandlersOnSwitch() {
            return resetHandlersOnSwitch;
        }

        public boolean isDoubleTap() {
            return doubleTap;
        }

        public int getDTminRssi() {
            return dtMinRssi;
        }

        public int getGoodWifiConnectionsThreshold() {
            return goodWifiConnectionsThreshold;
        }

        public int getGoodWifiReadsThreshold() {
            return goodWifiReadsThreshold;
        }

        public String getPolicy() {
            return policy;
        }

        public boolean isLoadBalanceThrottledRequests() {
            return loadBalanceThrottledRequests;
        }

        public boolean isCheckBondingAllowed() {
            return checkBondingAllowed;
        }
    }

    /** Network restriction; either whitelist present turns it on. */
    public static class RestrictNetworkConfig {
        private List<String> appWhitelist;
        /**
         * Held as raw text and not compiled here, so a bad pattern surfaces only where it is used.
         */
        private String hostWhitelistRegex;

        public List<String> getAppWhitelist() {
            return appWhitelist;
        }

        public String getHostWhitelistRegex() {
            return hostWhitelistRegex;
        }
    }

    /** Man-in-the-middle checks. */
    public static class MitmConfig {
        private boolean verifyMITM;

        public boolean isVerifyMITM() {
            return verifyMITM;
        }
    }

    /** Detection of open Wi-Fi networks. */
    public static class OpenWifiDetectionConfig {
        private boolean enabled;

        public boolean isEnabled() {
            return enabled;
        }
    }

    /** SSIDs that are always or never secured automatically. */
    public static class SsidSettingsConfig {
        /**
         * Both sets are null when absent, so callers check before calling contains.
         */
        private Set<String> autoSecureWhitelist;
        private Set<String> autoSecureBlacklist;

        /**
         * Returns the set itself, so adding to it changes the config for every reader.
         */
        public Set<String> getAutoSecureWhitelist() {
            return autoSecureWhitelist;
        }

        public Set<String> getAutoSecureBlacklist() {
            return autoSecureBlacklist;
        }
    }

    /** Subscription grace periods. */
    public static class BillingConfig {
        /**
         * Both default to 0 when absent.
         */
        private long subExpirationGracePeriodMS;
        private long itunesSubExpirationGracePeriodMS;

        public long getSubExpirationGracePeriodMS() {
            return subExpirationGracePeriodMS;
        }

        public long getItunesSubExpirationGracePeriodMS() {
            return itunesSubExpirationGracePeriodMS;
        }
    }

    /** Which features are on. */
    public static class FeatureConfig {
        /**
         * All four default to false, so a file without this section reads every feature flag as
         * false.
         */
        private boolean secureEnabled;
        private boolean optimizeEnabled;
        private boolean bondEnabled;
        private boolean blockEnabled;

        public boolean isSecureEnabled() {
            return secureEnabled;
        }

        public boolean isOptimizeEnabled() {
            return optimizeEnabled;
        }

        public boolean isBondEnabled() {
            return bondEnabled;
        }

        public boolean isBlockEnabled() {
            return blockEnabled;
        }
    }

    /** Setup wizard. */
    public static class SetupWizardConfig {
        /**
         * Null when absent.
         */
        private String keyForStepWithActivationLink;

        public String getKeyForStepWithActivationLink() {
            return keyForStepWithActivationLink;
        }
    }

    /** VPN interface. */
    public static class VpnConfig {
        /**
         * 0 when absent; no fallback MTU is applied here.
         */
        private int mtu;
        private boolean disableWhileHotspot;

        public int getMtu() {
            return mtu;
        }

        public boolean isDisableWhileHotspot() {
            return disableWhileHotspot;
        }
    }

    /** Whether turning protection off is notified, per connection type. */
    public static class ToggleEnabledUIConfig {
        /**
         * Null when absent, which isNotifyOnDisable treats like an empty set.
         */
        private Set<ConnectionType> notifyOnDisable;

        /**
         * With notifyOnDisable set to {WIFI}, WIFI gives true and MOBILE gives false. When the key
         * is missing, every type gives false.
         */
        public boolean isNotifyOnDisable(ConnectionType connectionType) {
            return notifyOnDisable != null && notifyOnDisable.contains(connectionType);
        }
    }
}
