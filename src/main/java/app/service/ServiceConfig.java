package app.service;

/** The client service's configuration. */
public class ServiceConfig {
}
