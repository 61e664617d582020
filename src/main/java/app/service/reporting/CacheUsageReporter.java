package app.service.reporting;

import app.core.account.AccountProvider;
import app.service.BaseCacheUsage;
import app.service.account.AccountManager;

/** Reports the accounts' cache usage. */
public class CacheUsageReporter implements UsageListener {
    public final AccountManager accountManager;
    public final AccountProvider accountProvider;
    public final BaseCacheUsage cacheUsage;

    public CacheUsageReporter(AccountManager accountManager, AccountProvider accountProvider, BaseCacheUsage cacheUsage) {
        this.accountManager = accountManager;
        this.accountProvider = accountProvider;
        this.cacheUsage = cacheUsage;
    }
}
