package app.service;

import app.core.db.model.Account;

/** The accounts' cache use, tracked while started. This build counts none. */
public class BaseCacheUsage {
    public void start() {
    }

    public void stop(long timeoutMs) {
    }

    public void setAccounts(Account[] accounts, boolean notify) {
    }
}
