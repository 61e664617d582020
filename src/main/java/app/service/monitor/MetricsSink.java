package app.service.monitor;

/** Receives usage metrics. */
public class MetricsSink {
}
