package app.shared.policy.errors;

/** A request that the form or link handler could not make. */
public class RequestException extends Exception {
}
