package app.nio;

/** A select loop that registers listeners from any thread. */
public interface SelectorRegistration extends SelectorRegistry {

    /** Queues the listener and wakes the loop, which calls its onSelectorChanged. */
    void register(ConnectionListener listener);
}
