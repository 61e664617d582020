package app.service.monitor;

/** Watches connectivity for the client. */
public class ConnectivityMonitor {
}
