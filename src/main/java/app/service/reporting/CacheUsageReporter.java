/*
 * A usage listener built from the account manager, account provider and cache usage; its
 * constructor keeps none of them.
 */
package app.service.reporting;

import app.core.account.AccountProvider;
import app.service.BaseCacheUsage;
import app.service.account.AccountManager;

/** Reports the accounts' cache usage. */
public class CacheUsageReporter implements UsageListener {
    public CacheUsageReporter(AccountManager accountManager, AccountProvider accountProvider, BaseCacheUsage cacheUsage) {
    }
}
