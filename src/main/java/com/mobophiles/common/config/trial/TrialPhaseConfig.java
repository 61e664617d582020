package com.mobophiles.common.config.trial;

/** One phase of the trial. */
public class TrialPhaseConfig {
}
