package app.config.policy;

import javax.crypto.Mac;

/** The Mac that the last signing set up. */
public class MacState implements MacHolder {
    public Mac mac;
}
