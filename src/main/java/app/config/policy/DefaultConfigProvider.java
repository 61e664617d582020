package app.config.policy;

import java.util.UUID;

/** Gives a new random identifier on each call. */
public class DefaultConfigProvider implements ConfigProvider {

    @Override
    public String provide() {
        return UUID.randomUUID().toString();
    }
}
