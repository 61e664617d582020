package app.agent.platform.vpn;

/** Tells the current connection mode. */
public interface ResponseParser {
    ConnectionMode getMode();
}
