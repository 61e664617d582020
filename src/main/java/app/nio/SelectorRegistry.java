package app.nio;

/** The select loop a connection belongs to. */
public interface SelectorRegistry {
}
