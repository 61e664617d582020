package app.config.policy;

import java.util.Set;

/** Decides whether a new value may be stored for a setting. */
public interface ConfigValidator {

    boolean validateValue(ConfigKey key, String value);

    boolean acceptInt(ConfigKey key, int value);

    void setOptimizationCapable(boolean canOptimize);

    boolean acceptStringSet(ConfigKey key, Set<String> value);

    boolean acceptBoolean(ConfigKey key, boolean value);

    boolean acceptLong(ConfigKey key, long value);
}
