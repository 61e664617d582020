package app.service.tracking;

/** Collects statistics for the stats class. */
public class StatsCollector {
}
