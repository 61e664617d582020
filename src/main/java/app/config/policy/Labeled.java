package app.config.policy;

/**
 * Generic interface to get a label for an object.
 */
public interface Labeled {
    /**
     * Implementations return the text used to display the object.
     */
    String label();
}
