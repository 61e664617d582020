package agent.connectivity.v4;

/** Tells the user about network changes. */
public class NetworkNotifier {
}
