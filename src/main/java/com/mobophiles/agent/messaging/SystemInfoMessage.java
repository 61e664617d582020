/*
 * Carries the system-info map and a server time for posting. Both fields have setters but no
 * getters in this class.
 */
package com.mobophiles.agent.messaging;

import com.mobophiles.agent.messaging.model.Message;

import java.util.Map;

/** The device's system info, posted as the SYSTEM_INFO log. */
public class SystemInfoMessage implements Message {
    private Map<String, String> systemInfo;
    /**
     * Stays 0 until the setter is called.
     */
    private long serverDateTimeMillis;

    public void setSystemInfo(Map<String, String> systemInfo) {
        this.systemInfo = systemInfo;
    }

    public void setServerDateTimeMillis(long serverDateTimeMillis) {
        this.serverDateTimeMillis = serverDateTimeMillis;
    }
}
