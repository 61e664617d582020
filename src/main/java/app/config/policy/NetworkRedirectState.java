package app.config.policy;

/** Whether traffic is being redirected through the agent. */
public enum NetworkRedirectState {
    STOPPED, STARTING, STARTED
}
