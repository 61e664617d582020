package app.agent.service;

/** The agent's services, for connection handlers. */
public class ServiceRegistry {
}
