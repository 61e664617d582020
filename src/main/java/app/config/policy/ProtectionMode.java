package app.config.policy;

/** The agent's protection modes. */
public enum ProtectionMode {
    OFF, OPTIMIZE, SECUREWIFI
}
