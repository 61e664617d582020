package app.service.tracking;

import app.core.net.listener.ResponseListener;
import app.service.account.AccountManager;

import java.util.List;

/** Counts the accounts' usage and tells the response listeners. */
public class UsageTracker {
    public final AccountManager accountManager;
    public final UsageSettings settings;
    public final List<ResponseListener> listeners;

    public UsageTracker(AccountManager accountManager, UsageSettings settings, List<ResponseListener> listeners) {
        this.accountManager = accountManager;
        this.settings = settings;
        this.listeners = listeners;
    }
}
