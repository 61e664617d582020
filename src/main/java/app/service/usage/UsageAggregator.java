/*
 * A process-wide holder for the usage pipeline's parts: the stores, config, sink, dispatcher,
 * scheduler and intermediate stage. Each field is public, mutable and null until the client
 * manager sets it, so that wiring must come before use.
 */
package app.service.usage;

import agent.connectivity.v4.ConnectionStats;

import app.config.policy.LoggerFactory;
import app.config.policy.TaskScheduler;
import app.core.db.factory.ComponentFactory;
import app.service.EventDispatcher;
import app.service.monitor.MetricsSink;
import app.service.usage.sink.DefaultUsageSink;

import com.mobophiles.common.config.GlobalConfig;

import org.slf4j.Logger;

/** The process-wide usage aggregator, wired by the client manager. */
public enum UsageAggregator {
    /**
     * The only instance, created once when the enum class loads.
     */
    INSTANCE;

    public static final Logger LOG = LoggerFactory.INSTANCE.loggerFactory.getLogger(UsageAggregator.class.getSimpleName());
    public ComponentFactory.EventStore eventStore;
    public ComponentFactory.SessionStore sessionStore;
    public ComponentFactory.AuditLog auditLog;
    public ComponentFactory.MetricsCollector metricsCollector;
    public ComponentFactory.SyncQueue syncQueue;
    public DefaultUsageSink usageSink;
    public GlobalConfig config;
    public MetricsSink metricsSink;
    public EventDispatcher notifier;
    public ConnectionStats connectionStats;
    public TaskScheduler scheduler;
    public UsageAggregatorIntermediate eventLogger;

    /** Hands what has been aggregated to the sink. */
    public void flush() {
        // The {} placeholder defers the sink's toString until debug logging is on, and a null sink
        // logs as "null".
        LOG.debug("flush to {}", usageSink);
    }
}
