package app.service.usage;

import app.service.usage.sink.DefaultUsageSink;

/** Stands between the usage aggregator and its sink; stopped at shutdown. */
public enum UsageAggregatorIntermediate {
    INSTANCE;

    public DefaultUsageSink usageSink;
    public UsageAggregator aggregator;

    public void stop() {
    }
}
