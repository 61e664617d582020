/*
 * Turns an activation deeplink into protection settings for the VPN controller. Any non-empty link
 * counts as valid. The entitlement that is applied comes from the "activationLink" field of a
 * submitted form and replaces the controller's settings. onFinished then asks the controller to
 * reload.
 */
package app.deeplink;

import app.agent.core.deeplink.DeeplinkHandler;
import app.agent.vpn.settings.ProtectionSettings;
import app.vpn.control.VpnController;
import app.agent.core.errors.NetworkException;
import app.shared.policy.errors.RequestException;
import app.shared.protection.InputField;
import app.agent.text.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Map;

public class ActivationDeeplinkHandler extends DeeplinkHandler
{
    public ActivationDeeplinkHandler(VpnController controller) {
        super(controller);
    }

    @Override
    public boolean isValidLink(String activationLink)
    {
        return !StringUtils.isEmpty(activationLink);
    }

    @Override
    public void handleLink(String deeplink) throws UnsupportedEncodingException, NetworkException
    {

    }

    @Override
    public void onInputFormSubmitted(Map<String, InputField> inputFields) throws UnsupportedEncodingException, NetworkException, MalformedURLException, RequestException
    {
        // A null map, or one without the "activationLink" key, is treated as a caller error, so
        // nothing reaches the controller.
        if( inputFields == null || !inputFields.containsKey("activationLink")) {
            throw new IllegalStateException("DeeplinkHandler.onInputFormSubmitted() inputFields is NULL or does not contain the activation link, first name or last name keys");
        }

        String entitlement = inputFields.get("activationLink").getValue();
        log.warn("Auth: entitlement received");
        // The field's raw value becomes the entitlement; the controller does not reload until
        // onFinished is called.
        controller.setSettings(new ProtectionSettings(entitlement));
    }

    @Override
    public ProtectionSettings createEntitlement(String entitlement)
            throws MalformedURLException, NetworkException, UnsupportedEncodingException
    {
        // Builds settings from the entitlement without installing them on the controller, unlike
        // onInputFormSubmitted.
        return new ProtectionSettings(entitlement);
    }

    @Override
    public void onFinished() {
        controller.reload();
    }
}
