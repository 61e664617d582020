package app.service.usage.sink;

/** Where aggregated usage goes. */
public class DefaultUsageSink {
    public static final DefaultUsageSink INSTANCE = new DefaultUsageSink();
}
