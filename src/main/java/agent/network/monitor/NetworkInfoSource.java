package agent.network.monitor;

import app.agent.network.state.AbstractConnectionBase;

/** Gives the connection the agent currently works over; never null. */
public interface NetworkInfoSource {
    AbstractConnectionBase getCurrentNetwork();
}
