package app.service.tracking;

import app.core.net.listener.ResponseListener;
import app.service.account.AccountManager;

import java.util.List;

/** Counts the accounts' usage and tells the response listeners. */
public class UsageTracker {
    public UsageTracker(AccountManager accountManager, UsageSettings settings, List<ResponseListener> listeners) {
    }
}
