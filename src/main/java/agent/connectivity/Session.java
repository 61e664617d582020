package agent.connectivity;

/** The device's VPN session: always-on, enforced and restricted state. */
public class Session {
}
