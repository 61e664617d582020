package com.mobophiles.agent.messaging.model;

/** A message posted to the management console, grouped by log type. */
public interface Message {
}
