package app.service;

/** The local proxy's configuration. */
public class ProxyConfig {
}
