package app.agent.service;

/** The agent's stored state, for connection handlers. */
public class StateStore {
}
