package app.service;

import app.core.db.model.Account;

/** Tracks the cache use of the accounts it is given, while started. */
public class BaseCacheUsage {
    public volatile boolean running;
    public Account[] accounts = new Account[0];

    public void start() {
        running = true;
    }

    public void stop(long timeoutMs) {
        running = false;
    }

    public void setAccounts(Account[] accounts, boolean notify) {
        this.accounts = accounts;
    }
}
