/*
 * A named on/off switch with getters only. Unset, name is null and enabled is false.
 */
package com.mobophiles.common.config;

/** One bandwidth-management entry. */
public class BandwidthManagementConfig {

    private String name;
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public String getName() {
        return name;
    }
}
