package app.config.policy.errors;

/** The configuration could not be used. */
public class ConfigException extends Exception {
}
