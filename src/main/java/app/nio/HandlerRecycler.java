package app.nio;

/** Takes a recycled connection out of the loop's live connections. */
public interface HandlerRecycler {
    void release(ConnectionBase handler);
}
