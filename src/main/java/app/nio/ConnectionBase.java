package app.nio;

import com.mobophiles.agent.messaging.model.ConnectionType;

import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;

/** A connection that the select loop dispatches keys to, checks for timeouts and recycles. */
public abstract class ConnectionBase {
    /** Id of the app behind the connection; -2 while unknown. */
    public int source = -2;
    public String appName;
    public String userAgentName;

    /** @return true if this key's activity ends the connection */
    public abstract boolean handleKey(SelectionKey key);

    public abstract void close();

    /** Returns the connection to its pool once closed. */
    public abstract void recycle();

    public abstract boolean isIdleTimedOut();

    /** Connect timeout in ms of the current request; null when there is none. */
    public abstract Long getTimeout();

    public abstract boolean isConnectionTimedOut();

    public abstract void onTimeout();

    public abstract void onIdle();

    public abstract void cancel();

    public abstract void resume();

    public abstract void unpause();

    public abstract boolean isPaused();

    public abstract int getPriority();

    public abstract boolean isConnected();

    public abstract ConnectionType getConnectionType();

    public abstract InetSocketAddress getLocalAddress();

    public abstract InetSocketAddress getRemoteAddress();
}
