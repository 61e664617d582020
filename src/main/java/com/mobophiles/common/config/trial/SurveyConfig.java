package com.mobophiles.common.config.trial;

/** A survey offered during the trial. */
public class SurveyConfig {
}
