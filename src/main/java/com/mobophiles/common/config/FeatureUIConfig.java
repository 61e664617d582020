/*
 * Read-only UI flags: private fields with getters and no setters. Each value keeps its Java
 * default, false or 0, unless something fills the fields. BaseFeatureUIConfig is a static nested
 * class, so it needs no FeatureUIConfig instance.
 */
package com.mobophiles.common.config;

/** What the UI shows of the features and their toggles. */
public class FeatureUIConfig {

    private boolean showOldUi;
    private boolean showGlobalEnabledToggle;
    private boolean showFeatureEnabledToggles;
    /**
     * 0 when unset. Nothing here bounds the count.
     */
    private int numberFeaturesDisplayed;

    public boolean isShowOldUi() {
        return showOldUi;
    }

    public boolean isShowGlobalEnabledToggle() {
        return showGlobalEnabledToggle;
    }

    public boolean isShowFeatureEnabledToggles() {
        return showFeatureEnabledToggles;
    }

    public int getNumberFeaturesDisplayed() {
        return numberFeaturesDisplayed;
    }

    /** UI settings shared by every feature. */
    public static class BaseFeatureUIConfig {

        /**
         * False when unset.
         */
        private boolean hideAppBarSettings;

        public boolean isHideAppBarSettings() {
            return hideAppBarSettings;
        }
    }
}
