package app.core.account;

/** The accounts' settings, for the config that depends on them. */
public class AccountStore {
}
