package app.service.account;

import app.core.db.ObjectDatabaseException;
import app.core.db.model.Account;

import java.util.ArrayList;
import java.util.List;

/** The accounts kept in the object database. */
public class AccountManager {
    public final List<Account> accounts = new ArrayList<>();
    /** The account for traffic that belongs to no optimized app; made on first use. */
    public Account nonMobolizedAccount;

    public synchronized Account getNonMobolizedAccount() {
        if (nonMobolizedAccount == null) {
            nonMobolizedAccount = new Account();
            accounts.add(nonMobolizedAccount);
        }
        return nonMobolizedAccount;
    }

    public synchronized Account[] getAll() throws ObjectDatabaseException {
        return accounts.toArray(new Account[0]);
    }
}
