/*
 * Holds agent settings and a connection-mode source for redirectors, and expands text by replacing
 * every key from getMappings() with its mapped value.
 */
package agent.connectivity.v4;

import app.config.policy.AgentSettings;
import app.agent.platform.vpn.ResponseParser;

import java.util.Map;

public abstract class AbstractRedirector extends Notifier {
    public AgentSettings settings = null;
    public ResponseParser connectionModeProvider = null;

    public AbstractRedirector(AgentSettings settings, ResponseParser connectionModeProvider) {
        this.settings = settings;
        this.connectionModeProvider = connectionModeProvider;
    }

    @Override
    public String expand(String string) {
        if (string == null) {
            return "";
        }
        // Each replacement runs on the result of the one before, in whatever order getMappings()
        // iterates, so a value that contains another key can be replaced again.
        for (Map.Entry<String, String> entry : getMappings().entrySet()) {
            string = string.replace(entry.getKey(), entry.getValue());
        }
        return string;
    }
}
