package app.config.policy;

/** Holds the Mac that signs requests; a MacState at run time. */
public interface MacHolder {
}
