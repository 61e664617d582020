/*
 * Supplies the default PreferenceValue for each ConfigKey by switching on the key's ordinal. Fixed
 * defaults are shared STATIC constants declared at the end of the class. The other defaults are
 * built on each call, mostly as DYNAMIC values read from the global section of the config that
 * MoboConfigInstance returns, and a few come from the ConfigProvider in source or from the clock.
 * Nothing is cached, so each call reflects the config as it is at that moment.
 * OptimizationValidator reads its OPTIMIZATION_LEVEL default through getValue.
 */
package app.config.policy;

import com.mobophiles.common.config.BandwidthManagementConfig;
import com.mobophiles.common.config.GlobalConfig;
import com.mobophiles.common.config.MoboConfig;
import com.mobophiles.common.config.MoboConfigInstance;

import java.util.HashSet;

import app.common.text.helpers.TextUtil;

public class SettingsDefaults {

    /**
     * Created once per SettingsDefaults and called again on every lookup of ordinals 33 to 35,
     * where the result is wrapped as STATIC, and of ordinal 49, where it is wrapped as DYNAMIC.
     */
    public final ConfigProvider source;

    public SettingsDefaults() {
        // Each SettingsDefaults gets its own DefaultConfigProvider, and because the field is final
        // it cannot be replaced later.
        source = new DefaultConfigProvider();
    }

    /**
     * Builds a fresh PreferenceValue for computed keys and returns a shared constant for fixed
     * ones. Two calls for a computed key therefore give different objects, while two calls for a
     * fixed key give the same object.
     */
    public PreferenceValue getValue(final ConfigKey key) {
        final PreferenceValue value;
        // Read before the switch on every call, even for keys whose default is a constant.
        // MoboConfigInstance must therefore already hold a config with a global section before
        // getValue is first used.
        final GlobalConfig global = MoboConfigInstance.get().getGlobal();
        // Each case is the ordinal of a ConfigKey constant.
        switch (key.ordinal()) {
            case 0:
                // DYNAMIC values copy the current global setting at call time, so a later config
                // change shows up on the next call.
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, global.isSaveToSdCard());
                break;
            case 1:
            case 2:
                // Both ordinals share one BLANK_STRING instance, which holds an empty string
                // rather than null. NULL_VALUE is the constant that holds null.
                value = BLANK_STRING;
                break;
            case 3:
                value = FALSE_VALUE;
                break;
            case 4:
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.DYNAMIC, global.isEnableOnReboot());
                break;
            case 5:
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, global.getLogLevel());
                break;
            case 6:
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, global.isEnabledDefault());
                break;
            case 7:
                value = TRUE_VALUE;
                break;
            case 8:
                // An int zero. Ordinal 18 below gets a long zero instead, and the two constants
                // carry different number types, so they are not interchangeable.
                value = ZERO_INT;
                break;
            case 9:
                value = FALSE_VALUE;
                break;
            case 10:
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.DYNAMIC,
                        global.getDynamicCacheTotalSizePercentDefault());
                break;
            case 11:
                // A build-time flag chooses between the int 9 and the int 0, both STATIC. For
                // example, with BuildFlags.enabled true the default is DEFAULT_NINE, and otherwise
                // it is ZERO_INT.
                value = BuildFlags.enabled ?
                        DEFAULT_NINE :
                        ZERO_INT;
                break;
            case 12:
                value = EMPTY_SET;
                break;
            case 13:
            case 14:
            case 15:
                value = FALSE_VALUE;
                break;
            case 16:
            case 17:
                value = ZERO_INT;
                break;
            case 18:
                value = ZERO_LONG;
                break;
            case 22:
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.DYNAMIC, global.isEnableChromeDataCompressionProxyCaching());
                break;
            case 23:
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, global.isShowNotificationBar());
                break;
            case 24:
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, global.isPerSiteShowing());
                break;
            case 25:
            case 26:
                value = FALSE_VALUE;
                break;
            case 29:
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, global.isUseProcReader());
                break;
            case 30:
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, global.isPostUsageStatsDefault());
                break;
            case 31:
                value = ZERO_LONG;
                break;
            case 32:
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, global.getStatsEnabled());
                break;
            case 33:
            case 34:
            case 35:
                // provide() runs again on each lookup of these three ordinals. The result is
                // marked STATIC even though it comes from the provider rather than from a shared
                // constant.
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.STATIC,
                        source.provide());
                break;
            case 36:
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, global.isAutoUpdate());
                break;
            case 38:
            case 39:
                value = NULL_VALUE;
                break;
            case 40:
                value = FALSE_VALUE;
                break;
            case 41:
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, global.getServerRegion());
                break;
            case 43:
                value = ZERO_LONG;
                break;
            case 44:
                // Holds the same number as ZERO_LONG but in a new DYNAMIC instance, so its kind
                // differs from that of the keys that use the constant.
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, 0L);
                break;
            case 45:
                value = MINUS_ONE_LONG;
                break;
            case 46:
                value = FALSE_VALUE;
                break;
            case 47:
            case 48:
                value = BLANK_STRING;
                break;
            case 49:
                // Uses the same provider as ordinals 33 to 35, but wraps the result as DYNAMIC
                // instead of STATIC.
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, source.provide());
                break;
            case 50:
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, global.isWifiVideoThrottlingEnabled());
                break;
            case 51:
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, global.getMaxKbps());
                break;
            case 52:
                value = EMPTY_SET;
                break;
            case 53:
                value = FALSE_VALUE;
                break;
            case 54:
                // Stamped with the wall-clock time of the call, so each lookup differs. For
                // example, two lookups one second apart give values 1000 apart.
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, System.currentTimeMillis());
                break;
            case 55:
                value = MINUS_ONE_LONG;
                break;
            case 56:
                value = ZERO_LONG;
                break;
            case 57:
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.DYNAMIC, global.getDebugMode());
                break;
            case 58:
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.DYNAMIC, global.getLicenseActive());
                break;
            case 59:
            case 60:
                value = ZERO_LONG;
                break;
            case 61:
                value = FALSE_VALUE;
                break;
            case 62:
                value = TRUE_VALUE;
                break;
            case 63:
                value = BLANK_STRING;
                break;
            case 64:
                value = NULL_VALUE;
                break;
            case 65:
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.DYNAMIC, global.isDuplicateResponseDetection());
                break;
            case 66:
                // When the data saver is hidden, the default is the string "0" whatever level is
                // configured. Otherwise the level comes from the optimize config.
                if (!global.isHideDataSaver()) {
                    value = new PreferenceValue(
                            PreferenceValue.SettingKind.DYNAMIC,
                            global.getOptimizeConfig().getLevel());
                } else {
                    value = new PreferenceValue(
                            PreferenceValue.SettingKind.DYNAMIC, "0");
                }
                break;
            case 67:
                // Marked STATIC even though it is read from the config, unlike the neighbouring
                // DYNAMIC values.
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.STATIC, global.getOptimizeConfig().isRoamingOnly());
                break;
            case 68:
                // True only when Wi-Fi privacy is on and secure Wi-Fi is not hidden. For example,
                // privacy on with hiding also on gives false.
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, global.isWifiPrivacy() && !global.isHideSecureWifi());
                break;
            case 69:
                value = TRUE_VALUE;
                break;
            case 71:
                value = BLANK_STRING;
                break;
            case 72:
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.DYNAMIC,
                        global.getDns().getDefaultEntry());
                break;
            case 73:
                // All three conditions must hold: DNS enabled, DNS available and safe web not
                // hidden. Any one of them being false makes the default false.
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.DYNAMIC,
                        global.getDns().isEnabled() &&
                                global.getDns().isAvailable() &&
                                !global.isHideSafeWeb());
                break;
            case 74:
                value = FALSE_VALUE;
                break;
            case 75:
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.DYNAMIC, global.getDns().getMethod());
                break;
            case 78:
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.DYNAMIC,
                        global.getDns().getDefaultEntry());
                break;
            case 81:
            case 82:
            case 83:
                value = FALSE_VALUE;
                break;
            case 84:
                value = new PreferenceValue(PreferenceValue.SettingKind.STATIC, global.isActivateSecureWifiPurchasing());
                break;
            case 85:
                value = EMPTY_SET;
                break;
            case 86:
                // Follows the same pattern as ordinal 73, applied to the blacklist config:
                // enabled, available and safe web not hidden, so hiding safe web turns both
                // defaults off together.
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.DYNAMIC,
                        global.getBlacklistConfig().isEnabled() &&
                                !global.isHideSafeWeb() &&
                                global.getBlacklistConfig().isAvailable());
                break;
            case 87:
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.DYNAMIC,
                        global.getBlacklistConfig().getBlacklistCategory());
                break;
            case 88:
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, global.getNetworksToSecureLevel());
                break;
            case 89:
                // Stores the text form of the same level that ordinal 88 stores unchanged. The
                // builder starts from an empty string and appends the value, so an integer 2
                // becomes "2".
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.STATIC,
                        TextUtil.builder("").append(global.getNetworksToSecureLevel()).toString());
                break;
            case 90:
                value = FALSE_VALUE;
                break;
            case 91:
                if (!global.isHideDataSaver()) {
                    // Uses the same hide-data-saver rule as ordinal 66: hidden gives "0", and
                    // otherwise the configured level is used.
                    value = new PreferenceValue(
                            PreferenceValue.SettingKind.DYNAMIC,
                            global.getOptimizeConfig().getLevel());
                } else {
                    value = new PreferenceValue(
                            PreferenceValue.SettingKind.DYNAMIC, "0");
                }
                break;
            case 92:
            case 93:
                value = FALSE_VALUE;
                break;
            case 94:
                // A fixed text value that is built anew as a DYNAMIC instance on each call rather
                // than stored as a constant.
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, "show me the prefs!");
                break;
            case 95:
                value = BLANK_STRING;
                break;
            case 96:
                value = FALSE_VALUE;
                break;
            case 97:
                value = ZERO_LONG;
                break;
            case 98:
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.DYNAMIC, global.getAllowWifiCompression());
                break;
            case 99:
            case 100:
                value = FALSE_VALUE;
                break;
            case 101:
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.DYNAMIC, global.getDataWhitelistConfigHashCode());
                break;
            case 102:
            case 103:
                value = FALSE_VALUE;
                break;
            case 104:
                // A new set is built per call and holds the names of the bandwidth-management
                // entries that are enabled. A null map leaves the set empty, and entries with
                // equal names collapse to one. For example, an enabled entry named A and a
                // disabled entry named B give {A}.
                HashSet<String> enabled = new HashSet<>();
                if (global.getBandwidthManagement() != null) {
                    for (BandwidthManagementConfig bw : global.getBandwidthManagement().values()) {
                        if (bw.isEnabled()) {
                            enabled.add(bw.getName());
                        }
                    }
                }
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, enabled);
                break;
            case 105:
                value = BLANK_STRING;
                break;
            case 106:
            case 107:
            case 108:
            case 109:
                value = FALSE_VALUE;
                break;
            case 110:
                value = BLANK_STRING;
                break;
            case 111:
                value = FALSE_VALUE;
                break;
            case 112:
                value = NULL_VALUE;
                break;
            case 113:
            case 114:
                value = MINUS_ONE_LONG;
                break;
            case 115:
                // Load balancing must be on and the Wi-Fi boost must not be hidden. The same hide
                // flag also gates the double-tap default of ordinal 121.
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.DYNAMIC,
                        global.getWifiBonding().isLBenabled() &&
                                !global.isHideWifiBoost());
                break;
            case 116:
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.DYNAMIC,
                        global.getWifiBonding().getLBpercent());
                break;
            case 117:
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.DYNAMIC,
                        MoboConfigInstance.get().getGlobal().getWifiBonding().getLBwifiThreshold());
                break;
            case 118:
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, MoboConfigInstance.get().getGlobal().getWifiBonding().isLBRoaming());
                break;
            case 119:
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.DYNAMIC, global.getWifiBonding().isEnableQualityAutoswitch());
                break;
            case 120:
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.DYNAMIC, global.getWifiBonding().isResetHandlersOnSwitch());
                break;
            case 121:
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.DYNAMIC, MoboConfigInstance.get().getGlobal().getWifiBonding().isDoubleTap() &&
                        !global.isHideWifiBoost());
                break;
            case 122:
                // The minimum RSSI int is stored as a decimal string, so -75 becomes "-75".
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.DYNAMIC, Integer.toString(MoboConfigInstance.get().getGlobal().getWifiBonding().getDTminRssi()));
                break;
            case 123:
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.DYNAMIC, MoboConfigInstance.get().getGlobal().getWifiBonding().getGoodWifiConnectionsThreshold());
                break;
            case 124:
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.DYNAMIC, MoboConfigInstance.get().getGlobal().getWifiBonding().getGoodWifiReadsThreshold());
                break;
            case 125:
            case 126:
                value = EMPTY_SET;
                break;
            case 127:
            case 128:
            case 129:
                value = FALSE_VALUE;
                break;
            case 130:
                value = ZERO_INT;
                break;
            case 131:
                value = ZERO_LONG;
                break;
            case 132:
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.DYNAMIC, global.getUpdateNotificationIntervalTime());
                break;
            case 133:
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.DYNAMIC, MoboConfig.getCurrentVersion());
                break;
            case 134:
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.STATIC, global.getFreePeriod());
                break;
            case 135:
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.DYNAMIC,
                        global.getManagementConsoleAddress());
                break;
            case 136:
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, global.getDownloadUrl());
                break;
            case 137:
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, global.getProblemReportServerAddress());
                break;
            case 138:
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.DYNAMIC,
                        global.getProblemReportSSL());
                break;
            case 139:
                value = NULL_VALUE;
                break;
            case 140:
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, global.isForwardAllCellularTraffic());
                break;
            case 141:
                // Chooses the shared TRUE_VALUE when either the app whitelist or the host
                // whitelist regex is non-null, so a host regex on its own is enough. FALSE_VALUE
                // is chosen only when both are null.
                value = global.getRestrictNetworkConfig().getAppWhitelist() != null ||
                        global.getRestrictNetworkConfig().getHostWhitelistRegex() != null ? TRUE_VALUE : FALSE_VALUE;
                break;
            case 142:
                value = FALSE_VALUE;
                break;
            case 143:
                value = BLANK_STRING;
                break;
            case 144:
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.DYNAMIC,
                        global.isProtectSecureWifis());
                break;
            case 145:
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.DYNAMIC,
                        global.isAutoWhitelistSecureWifis());
                break;
            case 146:
                value = FALSE_VALUE;
                break;
            case 147:
                value = BLANK_STRING;
                break;
            case 148:
                value = EMPTY_SET;
                break;
            case 149:
                value = ZERO_LONG;
                break;
            case 150:
                value = FALSE_VALUE;
                break;
            case 151:
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.DYNAMIC, global.isWifiCaching());
                break;
            case 152:
            case 153:
                value = FALSE_VALUE;
                break;
            case 154:
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.DYNAMIC,
                        MoboConfigInstance.get().getGlobal().getManagementConsoleRequestInterval());
                break;
            case 155:
            case 157:
                value = FALSE_VALUE;
                break;
            case 158:
                value = BLANK_STRING;
                break;
            case 159:
                value = EMPTY_SET;
                break;
            case 160:
                value = ZERO_INT;
                break;
            case 161:
                value = MINUS_ONE_LONG;
                break;
            case 162:
                value = FALSE_VALUE;
                break;
            case 163:
                value = ZERO_LONG;
                break;
            case 164:
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.DYNAMIC,
                        MoboConfigInstance.get().getGlobal().getMitmConfig().isVerifyMITM());
                break;
            case 165:
                value = FALSE_VALUE;
                break;
            case 166:
                value = ZERO_LONG;
                break;
            case 167:
                // An int -1 marked DYNAMIC, not MINUS_ONE_LONG, which holds a long and is STATIC.
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.DYNAMIC,
                        -1);
                break;
            case 168:
                // A fixed file name string, wrapped in a new DYNAMIC instance on each call.
                value = new PreferenceValue(
                                PreferenceValue.SettingKind.DYNAMIC,
                                "mobo_config.yml");
                break;
            case 169:
                value = NULL_VALUE;
                break;
            case 170:
                value = ZERO_LONG;
                break;
            case 171:
            case 172:
            case 173:
            case 174:
            case 175:
                value = FALSE_VALUE;
                break;
            case 176:
                value = ZERO_LONG;
                break;
            case 177:
                value = FALSE_VALUE;
                break;
            case 178:
                value = ZERO_LONG;
                break;
            case 179:
                value = BLANK_STRING;
                break;
            case 180:
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, MoboConfigInstance.get().getGlobal().isPlaceShifting());
                break;
            case 181:
                value = FALSE_VALUE;
                break;
            case 182:
                value = NULL_VALUE;
                break;
            case 183:
            case 184:
                value = FALSE_VALUE;
                break;
            case 185:
                value = EMPTY_SET;
                break;
            case 186:
            case 187:
                value = FALSE_VALUE;
                break;
            case 189:
                value = TRUE_VALUE;
                break;
            case 190:
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, MoboConfigInstance.get().getGlobal().getOpenWifiDetectionConfig().isEnabled());
                break;
            case 191:
                value = BLANK_STRING;
                break;
            case 192:
                value = ZERO_LONG;
                break;
            case 193:
                value = BLANK_STRING;
                break;
            case 194:
                value = ZERO_LONG;
                break;
            case 195:
                value = EMPTY_SET;
                break;
            case 196:
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.DYNAMIC,
                        global.getSsidSettingsConfig().getAutoSecureWhitelist());
                break;
            case 197:
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.DYNAMIC,
                        global.getSsidSettingsConfig().getAutoSecureBlacklist());
                break;
            case 198:
                value = FALSE_VALUE;
                break;
            case 199:
                value = BLANK_STRING;
                break;
            case 200:
            case 201:
                value = NULL_VALUE;
                break;
            case 202:
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, MoboConfigInstance.get().getGlobal().getWifiBonding().getPolicy());
                break;
            case 203:
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, MoboConfigInstance.get().getGlobal().getWifiBonding().isLoadBalanceThrottledRequests());
                break;
            case 204:
            case 205:
                value = FALSE_VALUE;
                break;
            case 206:
                value = NULL_VALUE;
                break;
            case 207:
                value = FALSE_VALUE;
                break;
            case 208:
            case 209:
                value = ZERO_LONG;
                break;
            case 210:
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, MoboConfigInstance.get().getGlobal().getMinProviderQueryInterval());
                break;
            case 211:
                value = FALSE_VALUE;
                break;
            case 213:
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC,
                        MoboConfigInstance.get().getGlobal().getBillingConfig().getSubExpirationGracePeriodMS());
                break;
            case 215:
                value = FALSE_VALUE;
                break;
            case 216:
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC,
                        MoboConfigInstance.get().getGlobal().getBillingConfig().getItunesSubExpirationGracePeriodMS());
                break;
            case 217:
            case 218:
            case 219:
            case 220:
            case 221:
                value = FALSE_VALUE;
                break;
            case 222:
                value = ZERO_LONG;
                break;
            case 223:
                value = FALSE_VALUE;
                break;
            case 224:
                value = ZERO_LONG;
                break;
            case 225:
                value = FALSE_VALUE;
                break;
            case 226:
                // Stores the name of the enum constant, the string "STOPPED", not the enum value
                // itself.
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, NetworkRedirectState.STOPPED.name());
                break;
            case 227:
                // Holds the same false as FALSE_VALUE but in a new DYNAMIC instance. Ordinal 229
                // does the same.
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, false);
                break;
            case 228:
                value = FALSE_VALUE;
                break;
            case 229:
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, false);
                break;
            case 230:
            case 231:
            case 232:
                value = EMPTY_SET;
                break;
            case 233:
            case 234:
                value = FALSE_VALUE;
                break;
            case 235:
                // Ordinals 235 to 238 each copy one switch from the global feature config without
                // any hide-flag gating, unlike ordinals 73 and 86.
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.DYNAMIC,
                        global.getFeature().isSecureEnabled());
                break;
            case 236:
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, global.getFeature().isOptimizeEnabled());
                break;
            case 237:
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, global.getFeature().isBondEnabled());
                break;
            case 238:
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, global.getFeature().isBlockEnabled());
                break;
            case 239:
                value = EMPTY_SET;
                break;
            case 240:
            case 241:
                value = FALSE_VALUE;
                break;
            case 242:
                value = BLANK_STRING;
                break;
            case 243:
                value = FALSE_VALUE;
                break;
            case 244:
                value = MINUS_ONE_LONG;
                break;
            case 245:
            case 246:
            case 247:
                value = NULL_VALUE;
                break;
            case 248:
                // TRUE_VALUE exactly when the setup wizard config names a step key that has an
                // activation link.
                value = (global.getSetupWizardConfig().getKeyForStepWithActivationLink() != null) ? TRUE_VALUE : FALSE_VALUE;
                break;
            case 249:
                value = FALSE_VALUE;
                break;
            case 250:
                // The VPN MTU is turned into a string, so an MTU of 1400 is stored as "1400".
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, Integer.toString(global.getVpn().getMtu()));
                break;
            case 251:
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, MoboConfigInstance.get().getGlobal().getConnPollerAlarmInterval());
                break;
            case 252:
                value = EMPTY_SET;
                break;
            case 253:
            case 254:
            case 255:
            case 256:
                value = FALSE_VALUE;
                break;
            case 257:
                value = EMPTY_SET;
                break;
            case 258:
                value = NULL_VALUE;
                break;
            case 259:
                value = ZERO_LONG;
                break;
            case 260:
                value = ZERO_INT;
                break;
            case 262:
                // Ordinals 262, 267 and 268 copy UI switches from the global featureUI config at
                // call time.
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, global.getFeatureUI().isShowOldUi());
                break;
            case 263:
            case 264:
                value = FALSE_VALUE;
                break;
            case 265:
                value = MINUS_ONE_LONG;
                break;
            case 266:
                value = FALSE_VALUE;
                break;
            case 267:
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, global.getFeatureUI().isShowGlobalEnabledToggle());
                break;
            case 268:
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, global.getFeatureUI().isShowFeatureEnabledToggles());
                break;
            case 269:
                value = FALSE_VALUE;
                break;
            case 270:
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, global.getWifiBonding().isCheckBondingAllowed());
                break;
            case 271:
            case 272:
            case 273:
            case 274:
            case 275:
            case 276:
            case 277:
            case 278:
            case 279:
            case 280:
            case 281:
            case 282:
            case 283:
            case 284:
                // Fourteen consecutive ordinals, 271 through 284, share the one NULL_VALUE
                // instance.
                value = NULL_VALUE;
                break;
            case 285:
            case 286:
            case 287:
                value = MINUS_ONE_LONG;
                break;
            case 288:
            case 289:
                value = NULL_VALUE;
                break;
            case 290:
            case 291:
                value = ZERO_LONG;
                break;
            case 292:
                value = FALSE_VALUE;
                break;
            case 293:
                value = TRUE_VALUE;
                break;
            case 294:
                value = FALSE_VALUE;
                break;
            case 295:
                value = BLANK_STRING;
                break;
            case 296:
            case 297:
            case 298:
            case 299:
            case 300:
            case 301:
            case 302:
                // Seven consecutive ordinals, 296 through 302, share the one ZERO_LONG instance.
                value = ZERO_LONG;
                break;
            case 303:
            case 304:
                value = FALSE_VALUE;
                break;
            case 305:
                value = TRUE_VALUE;
                break;
            case 306:
                value = FALSE_VALUE;
                break;
            case 308:
                // A new STATIC int 0 that equals ZERO_INT in content but is not the shared
                // instance.
                value = new PreferenceValue(PreferenceValue.SettingKind.STATIC, 0);
                break;
            case 309:
                value = BLANK_STRING;
                break;
            case 310:
                value = FALSE_VALUE;
                break;
            case 311:
                value = TRUE_VALUE;
                break;
            case 312:
                // A new set is built on each call and filled by an instance initializer in an
                // anonymous HashSet subclass. It holds two IPv6 prefixes in CIDR notation.
                value = new PreferenceValue(
                        PreferenceValue.SettingKind.DYNAMIC,
                        new HashSet<String>() {
                            {
                                add("2000::/3");
                                add("64:ff9b::/96");
                            }
                        });
                break;
            case 313:
                value = ZERO_LONG;
                break;
            case 314:
            case 315:
                value = NULL_VALUE;
                break;
            case 316:
                value = FALSE_VALUE;
                break;
            case 317:
                // 317 is the highest ordinal with a case, so any larger ordinal reaches default.
                value = new PreferenceValue(PreferenceValue.SettingKind.DYNAMIC, global.isDisableNotifications());
                break;
            default:
                // Ordinals without a case, such as 19 to 21, 27, 28, 37, 42, 70 and all those
                // above 317, end up here and return null rather than a PreferenceValue.
                value = null;
        }
        return value;
    }

    /**
     * Shared STATIC constants that are returned by reference for every key mapped to them. As
     * static fields they are initialised when the class loads, before any getValue call can reach
     * them.
     */
    public static final PreferenceValue BLANK_STRING =
            new PreferenceValue(PreferenceValue.SettingKind.STATIC, "");
    /**
     * The cast to String selects the String constructor for a null argument. A bare null could not
     * choose between the String and HashSet overloads.
     */
    public static final PreferenceValue NULL_VALUE =
            new PreferenceValue(PreferenceValue.SettingKind.STATIC, (String) null);
    /**
     * The int literal here and the long literal below select different constructors, so keys using
     * ZERO_INT hold an int and keys using ZERO_LONG hold a long.
     */
    public static final PreferenceValue ZERO_INT =
            new PreferenceValue(PreferenceValue.SettingKind.STATIC, 0);
    public static final PreferenceValue ZERO_LONG =
            new PreferenceValue(PreferenceValue.SettingKind.STATIC, 0L);
    public static final PreferenceValue MINUS_ONE_LONG =
            new PreferenceValue(PreferenceValue.SettingKind.STATIC, -1L);
    public static final PreferenceValue FALSE_VALUE =
            new PreferenceValue(PreferenceValue.SettingKind.STATIC, false);
    public static final PreferenceValue TRUE_VALUE =
            new PreferenceValue(PreferenceValue.SettingKind.STATIC, true);
    /**
     * One empty HashSet backs every key mapped to EMPTY_SET, including ordinals 12, 52, 85 and the
     * others.
     */
    public static final PreferenceValue EMPTY_SET =
            new PreferenceValue(PreferenceValue.SettingKind.STATIC, new HashSet<String>());
    /**
     * Used only by ordinal 11, and only when BuildFlags.enabled is set.
     */
    public static final PreferenceValue DEFAULT_NINE =
            new PreferenceValue(PreferenceValue.SettingKind.STATIC, 9);
}
