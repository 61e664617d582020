package com.mobophiles.common.config;

/** Settings for detecting blocked traffic. */
public class BlockedTrafficDetectionConfig {
}
