package com.mobophiles.common.config;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.mobophiles.cacheengine.CacheUtilities;

import org.slf4j.Logger;

import java.io.File;
import java.io.IOException;

import app.config.policy.Callback;
import app.core.account.AccountStore;
import app.config.policy.LoggerFactory;

/**
 * The process-wide config, read from the YAML file at CacheUtilities.g_yamlPath. The file is read
 * again whenever the path, size or modification time changes; a file that is missing or cannot
 * be read gives a config without a global section.
 */
public class MoboConfigInstance {

    public static final Logger LOG = LoggerFactory.INSTANCE.loggerFactory.getLogger(MoboConfigInstance.class.getSimpleName());

    private static final ObjectMapper MAPPER = YAMLMapper.builder()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .visibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .visibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .build();

    private static MoboConfig current;
    private static String loadedFrom;
    private static Callback<MoboConfig> changeCallback;

    /** The current config. */
    public static synchronized MoboConfig get() {
        final File file = new File(String.valueOf(CacheUtilities.g_yamlPath));
        final String stamp = file.getPath() + '|' + file.length() + '|' + file.lastModified();
        if (current != null && stamp.equals(loadedFrom)) {
            return current;
        }
        final MoboConfig previous = current;
        current = new MoboConfig();
        if (file.isFile()) {
            try {
                current = MAPPER.readValue(file, MoboConfig.class);
                if (current == null) {
                    current = new MoboConfig();
                }
            } catch (IOException e) {
                LOG.error("Cannot read config {}: {}", file, e.getMessage());
            }
        }
        loadedFrom = stamp;
        if (previous != null && current.global != null && changeCallback != null) {
            changeCallback.callback(current);
        }
        return current;
    }

    /**
     * Keeps the callback, which is given every config read later that has a global section, and
     * returns the current config.
     */
    public static synchronized MoboConfig get(final Callback<MoboConfig> callback) {
        changeCallback = callback;
        return get();
    }

    /** The config that applies with the given accounts' settings: the current one. */
    public static MoboConfig get(final AccountStore accountStore) {
        return get();
    }
}
