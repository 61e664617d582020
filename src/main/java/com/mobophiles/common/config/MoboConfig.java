package com.mobophiles.common.config;

import java.util.Map;

/** The whole config file: its version, the global section and the configurable texts. */
public class MoboConfig {

    private String version;
    GlobalConfig global;
    /** Texts by CustomizableStrings name, read by LocalizedTextConfig. */
    Map<String, String> localizedText;

    /** @throws IllegalStateException when the file had no readable global section */
    public GlobalConfig getGlobal() {
        if (global == null) {
            throw new IllegalStateException("No global config loaded");
        }
        return global;
    }

    /** Version of the current config, or null when it names none. */
    public static String getCurrentVersion() {
        return MoboConfigInstance.get().version;
    }
}
