package app.proxy;

/** What a request handler asks of, and tells, the client connection that owns it. */
public interface ProxyCallbacks {
    void setStatusCode(int statusCode);

    int getStatusCode();

    boolean isProxyOnly();

    boolean isTimedOut();

    void onResponseSourceFilled(long bytes);

    boolean isCacheComplete();

    /** Starts the next queued request once the output has drained and no handler is active. */
    boolean startNextPipelinedRequest();

    boolean isUpgraded();

    void onHandlerReady(RequestHandler requestHandler);
}
