package app.core.account;

import app.service.account.AccountManager;

/** Finds accounts in the account manager, making ids for new ones. */
public class DefaultAccountProvider implements AccountProvider {
    public DefaultAccountProvider(AccountManager accountManager, AccountIdGenerator idGenerator) {
    }
}
