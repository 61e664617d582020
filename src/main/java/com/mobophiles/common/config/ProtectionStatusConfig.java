package com.mobophiles.common.config;

import app.common.feature.state.StatusProvider;
import app.shared.protection.ProtectionStatusProvider;

/** What a status listener is handed on each change: the status for the user and its inputs. */
public class ProtectionStatusConfig {
    public final StatusProvider statusProvider;
    public final ProtectionStatusProvider protectionStatus;

    public ProtectionStatusConfig(StatusProvider statusProvider, ProtectionStatusProvider protectionStatus) {
        this.statusProvider = statusProvider;
        this.protectionStatus = protectionStatus;
    }
}
