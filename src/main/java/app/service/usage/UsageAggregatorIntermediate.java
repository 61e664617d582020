package app.service.usage;

import app.service.usage.sink.DefaultUsageSink;

/** Stands between the usage aggregator and its sink; stopped at shutdown. */
public enum UsageAggregatorIntermediate {
    INSTANCE;

    public DefaultUsageSink usageSink;
    public UsageAggregator aggregator;
    public volatile boolean stopped;

    public void stop() {
        stopped = true;
    }
}
