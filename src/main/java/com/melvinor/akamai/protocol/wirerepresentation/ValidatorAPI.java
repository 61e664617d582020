package com.melvinor.akamai.protocol.wirerepresentation;

import app.shared.status.StatusListener;

/**
 * The source of validation events that ProtectionStatus listens to.
 */
public interface ValidatorAPI {

    void registerProtectionStatusChangeListener(StatusListener listener);
}
