/*
 * Defines the string names under which settings are stored; as interface fields they are
 * implicitly public static final constants.
 */
package app.config.policy;

/**
 * Preference key names.
 */
public interface PreferenceKeys {
    // Overall enabled
    String enabledPref = "enabled";

    String dupResponseDetectPref = "dup_response_detect";

    String debugModePref = "debug_mode";

    String wifiLoadbalPercentPref = "wifi_loadbal_percent";

    String safeDnsLevelPref = "safe_dns_level";

    @Deprecated
    String showPerSitePref = "show_per_site";
    @Deprecated
    String statsByAppPref = "statsByApp";
    @Deprecated
    String enableChromeDcpCachingPref = "enableChromeDCPCaching";
    @Deprecated
    String optimizationLevelPref = "optimization_level";
    @Deprecated
    String throttlingMaxKbpsOverridePref = "throttling_max_kbps_override";
    @Deprecated
    String wifiPrivacyPref = "wifi_privacy";
    @Deprecated
    String serverRegionPref = "server_region";
    /**
     * Holds the same string as safeDnsLevelPref, so both names address one stored entry.
     */
    @Deprecated
    String safeDnsLevelLegacyPref = "safe_dns_level";
    @Deprecated
    String useSafeDnsPref = "use_safe_dns";
}
