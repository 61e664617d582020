package agent.connectivity.v4;

/** The network as one evaluation of the pause controller sees it. */
public interface NetworkState {
}
