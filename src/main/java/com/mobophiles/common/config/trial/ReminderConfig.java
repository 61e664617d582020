package com.mobophiles.common.config.trial;

/** A trial reminder. */
public class ReminderConfig {
}
