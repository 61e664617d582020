package com.mobophiles.common.config;

import app.common.feature.state.StatusProvider;
import app.shared.protection.ProtectionStatusProvider;

/** What a status listener is handed on each change: the status for the user and its inputs. */
public class ProtectionStatusConfig {
    public ProtectionStatusConfig(StatusProvider statusProvider, ProtectionStatusProvider protectionStatus) {
    }
}
