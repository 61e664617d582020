package com.mobophiles.common.config;

import java.util.List;

/** The operators (MCC MNC) whose SIMs may use the service, and what the user is told otherwise. */
public class SimRestrictionConfig {

    private List<String> allowedMccMnc;
    private boolean delayStartOnError;
    private long maxRetryIntervalMillis;
    private String userNotificationTitle;
    private String userNotificationBody;

    /** True when an allowed list is configured. */
    public boolean hasRestriction() {
        return allowedMccMnc != null && !allowedMccMnc.isEmpty();
    }

    /** True when the SIM's MCC MNC or the current network's is on the allowed list. */
    public boolean isAllowed(String mccMnc, String currentMccMnc) {
        return allowedMccMnc.contains(mccMnc) || allowedMccMnc.contains(currentMccMnc);
    }

    public boolean isDelayStartOnError() {
        return delayStartOnError;
    }

    public long getMaxRetryIntervalMillis() {
        return maxRetryIntervalMillis;
    }

    public String getUserNotificationTitle() {
        return userNotificationTitle;
    }

    public String getUserNotificationBody() {
        return userNotificationBody;
    }
}
