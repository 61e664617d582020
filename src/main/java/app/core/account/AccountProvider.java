package app.core.account;

/** Finds the account that a request belongs to. */
public interface AccountProvider {
}
