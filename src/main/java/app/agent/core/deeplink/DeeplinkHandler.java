package app.agent.core.deeplink;

import app.agent.core.errors.NetworkException;
import app.agent.vpn.settings.ProtectionSettings;
import app.config.policy.LoggerFactory;
import app.shared.policy.errors.RequestException;
import app.shared.protection.InputField;
import app.vpn.control.VpnController;

import org.slf4j.Logger;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Map;

/**
 * Handles one kind of deep link and the input form that goes with it, handing the settings it
 * yields to the VPN controller.
 */
public abstract class DeeplinkHandler {
    public final Logger log = LoggerFactory.INSTANCE.loggerFactory.getLogger(getClass().getSimpleName());
    public final VpnController controller;

    public DeeplinkHandler(VpnController controller) {
        this.controller = controller;
    }

    public abstract boolean isValidLink(String link);

    public abstract void handleLink(String link) throws UnsupportedEncodingException, NetworkException;

    /** Fields by name. */
    public abstract void onInputFormSubmitted(Map<String, InputField> inputFields) throws UnsupportedEncodingException, NetworkException, MalformedURLException, RequestException;

    public abstract ProtectionSettings createEntitlement(String entitlement) throws MalformedURLException, NetworkException, UnsupportedEncodingException;

    /** The flow is done. */
    public abstract void onFinished();
}
