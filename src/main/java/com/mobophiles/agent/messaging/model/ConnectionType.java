package com.mobophiles.agent.messaging.model;

/** The kind of network the device is connected through. */
public enum ConnectionType {
    NONE, WIFI, MOBILE, NA
}
