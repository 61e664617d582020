package app.handler;

/** Handles the client service's requests. */
public class ServiceHandler {
}
