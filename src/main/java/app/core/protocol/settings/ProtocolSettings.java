package app.core.protocol.settings;

/**
 * The protocol settings: the service's base URL (scheme, host and port, no trailing slash) and the
 * key types a request may be signed with.
 */
public class ProtocolSettings {
    public static final String[] supportedKeyTypes = {"hmac_sha_256"};

    public final String baseUrl;

    public ProtocolSettings(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
