/*
 * Holds boxed savings counters that start at zero and sums them into two totals.
 */
package app.config.policy;

/**
 * Savings statistics counters.
 */
public class SavingsStats {
    public Long bytesSavedRaw = Long.valueOf(0);
    public Long bytesSavedCompressed = Long.valueOf(0);
    public Long cacheHits = Long.valueOf(0);
    public Long cacheMisses = Long.valueOf(0);
    public Long wifiHits = Long.valueOf(0);
    public Long wifiMisses = Long.valueOf(0);
    public Long baseline = Long.valueOf(0);
    public Long total = Long.valueOf(0);

    public Long totalCacheSavings() {
        // Adds total, cacheHits, cacheMisses and baseline; for example, 10 + 3 + 2 + 1 gives 16. A
        // field set to null throws NullPointerException when it is unboxed.
        long totalCacheHitsAndMiss = cacheHits + cacheMisses + baseline;
        return total + totalCacheHitsAndMiss;
    }

    public Long totalWifiSavings() {
        long totalWifiHitsAndMiss = wifiHits + wifiMisses + baseline;
        return total + totalWifiHitsAndMiss;
    }
}
