package agent.vpn.portal.detection;

/** Captive-portal detection handed to the pause controller. */
public class PortalDetector {
}
