package app.config.policy.bundle;

/** Configuration handed to a new cache engine. */
public class ConfigBundle {
}
