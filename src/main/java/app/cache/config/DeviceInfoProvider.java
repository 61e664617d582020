package app.cache.config;

/** Describes the device to the cache engine. */
public interface DeviceInfoProvider {
}
