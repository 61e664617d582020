package app.core.net.listener;

/** Is told about responses the usage tracker counts. */
public interface ResponseListener {
}
