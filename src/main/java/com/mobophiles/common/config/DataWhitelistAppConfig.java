package com.mobophiles.common.config;

/** An app whose traffic data saving leaves alone. */
public class DataWhitelistAppConfig {
}
