package app.core.account;

/** Hands out ids for new accounts. */
public class AccountIdGenerator {
}
