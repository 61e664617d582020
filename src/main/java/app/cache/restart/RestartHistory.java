package app.cache.restart;

import app.config.policy.ConfigKey;
import app.config.policy.AgentSettings;
import app.config.policy.LoggerFactory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import org.slf4j.Logger;

/** The stored times of unexpected restarts, oldest first. */
public class RestartHistory {
    public static final Logger LOGGER = LoggerFactory.INSTANCE.loggerFactory.getLogger(RestartHistory.class.getSimpleName());
    public final AgentSettings context;
    public final Deque<Long> times = new ArrayDeque<>();

    public RestartHistory(AgentSettings context) {
        this.context = context;
        List<Long> stored = new ArrayList<>();
        for (String time : context.getStringSet(ConfigKey.UNEXPECTED_INITIALIZATION_TIMES)) {
            stored.add(Long.parseLong(time));
        }
        // the stored set has no order; the check walks newest first and trims from the head
        Collections.sort(stored);
        times.addAll(stored);
    }
}
