package agent.connectivity.v4;

/** The listener a ProxyController reports service actions to. */
public interface ServiceCallback {
}
