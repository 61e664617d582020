package agent.network.mitm;

import app.config.policy.LoggerFactory;

import org.slf4j.Logger;

/** The Wi-Fi session that a MITM check applies to. */
public class MitmSession {
    public static final Logger LOGGER = LoggerFactory.INSTANCE.loggerFactory.getLogger(MitmSession.class.getSimpleName());
    /** When the device last left Wi-Fi; null until it first does. */
    public Long disconnectionTime;
    public String ssid = "";
    public boolean mitmAllowed;
}
