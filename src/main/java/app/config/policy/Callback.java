package app.config.policy;

/** Receives one value when an operation completes. */
public interface Callback<T> {
    void callback(T value);
}
