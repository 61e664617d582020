/*
 * Rejects changes to the optimization level while optimization is switched off, and accepts every
 * other value. validateValue compares a proposed OPTIMIZATION_LEVEL string with the default that
 * SettingsDefaults returns for that key. setOptimizationCapable turns the check on or off. The
 * typed accept methods always return true.
 */
package app.config.policy;

import java.util.Set;

import org.slf4j.Logger;

public class OptimizationValidator implements ConfigValidator {
    public static final Logger LOGGER = LoggerFactory.INSTANCE.loggerFactory.getLogger(OptimizationValidator.class.getSimpleName());
    /**
     * Starts true, so every value passes until setOptimizationCapable(false) is called.
     */
    public boolean optimizationCapable;
    public final SettingsDefaults defaults;

    public OptimizationValidator(SettingsDefaults defaults) {
        this.optimizationCapable = true;
        this.defaults = defaults;
    }

    @Override
    public boolean validateValue(ConfigKey key, String value) {
        if (key == ConfigKey.OPTIMIZATION_LEVEL ) {
            // When optimization is switched off, only the default level passes. A null value fails
            // because equals(null) is false.
            if(!this.optimizationCapable &&
                    !this.defaults.getValue(ConfigKey.OPTIMIZATION_LEVEL).getStringValue().equals(value))
            {
                LOGGER.warn("OPTIMIZATION_LEVEL not allowed, attempted to set {}", value);
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean acceptInt(ConfigKey key, int value) {
        return true;
    }

    @Override
    public void setOptimizationCapable(boolean canOptimize) {
        // Logs every change at warn level before storing it. The new flag affects only later
        // validateValue calls.
        LOGGER.warn("isOptimizationCapable: {}", canOptimize);
        this.optimizationCapable = canOptimize;
    }

    @Override
    public boolean acceptStringSet(ConfigKey key, Set<String> value) {
        return true;
    }

    @Override
    public boolean acceptBoolean(ConfigKey key, boolean value) {
        return true;
    }

    @Override
    public boolean acceptLong(ConfigKey key, long value) {
        return true;
    }
}
