package agent.connectivity.v4;

import app.config.policy.ConfigLoadedEvent;

import com.google.common.eventbus.Subscribe;

/** Told through the event bus each time the config has been loaded. */
public interface ConfigListener {
    @Subscribe
    void onConfigLoaded(ConfigLoadedEvent event);
}
