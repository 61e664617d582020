/*
 * Builds a new map on each call from four android.os.Build values: manufacturer, model, OS release
 * and SDK level.
 */
package app.agent.service.messaging;

import android.os.Build;

import app.agent.platform.wireless.state.DeviceState;
import app.agent.service.device.DeviceInfoSource;
import app.config.policy.AgentSettings;

import java.util.LinkedHashMap;
import java.util.Map;

/** Collects the device's system info for the SYSTEM_INFO log. */
public final class SystemInfoBuilder {
    private SystemInfoBuilder() {
    }

    public static Map<String, String> build(DeviceState wifi, DeviceInfoSource time, AgentSettings preferences) {
        // LinkedHashMap keeps the keys in insertion order, so they serialize as manufacturer,
        // model, osVersion and then sdk.
        Map<String, String> info = new LinkedHashMap<>();
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("model", Build.MODEL);
        info.put("osVersion", Build.VERSION.RELEASE);
        // The int level is stored as decimal text, for example 33 becomes "33".
        info.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
        return info;
    }
}
