package app.vpn.control;

import app.agent.core.errors.NetworkException;
import app.config.policy.Charsets;
import app.config.policy.FileStore;
import app.config.policy.PreferenceStore;

import java.io.IOException;

/**
 * The device's secret, the key the service issued: a file in the private data directory, with a
 * copy in the preferences to fall back on when the file cannot be read.
 */
public class SecretStore {
    public static final String NAME = "secret";
    public final PreferenceStore preferenceStore;

    public SecretStore(PreferenceStore preferenceStore) {
        this.preferenceStore = preferenceStore;
    }

    public String readSecret() throws NetworkException {
        try {
            return new String(FileStore.readBytes(NAME), Charsets.UTF_8);
        } catch (IOException e) {
            throw new NetworkException("Cannot read secret: " + e);
        }
    }

    /** The preferences' copy, or null. */
    public String readFallbackSecret() {
        return preferenceStore.getString(NAME, null);
    }

    public void writeSecret(String secret) throws IOException {
        preferenceStore.putString(NAME, secret);
        FileStore.writeBytes(NAME, secret.getBytes(Charsets.UTF_8));
    }
}
