package agent.device.metrics;

/** Records a metric event by code (9 redirect started, 8 redirect stopped) at a time. */
public interface MetricsLogger {
    void log(long timeMillis, int code);
}
