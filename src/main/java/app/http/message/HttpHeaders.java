package app.http.message;

import java.util.ArrayList;
import java.util.List;

/** A request's headers in wire order; names match without regard to case. */
public class HttpHeaders {

    /** Header names as written on the wire. */
    public enum HeaderName {
        CONNECTION("Connection"),
        PROXY_CONNECTION("Proxy-Connection"),
        USER_AGENT("User-Agent"),
        HOST("Host"),
        REFERER("Referer"),
        CONTENT_LENGTH("Content-Length"),
        MOBO_CAPTIVE_CHECK("X-Example-Captive-Check"),
        MOBO_PROXY_VALIDATE("X-Example-Proxy-Validate"),
        MOBO_PROXY_TYPE("X-Example-Proxy-Type");

        public final String wireName;

        HeaderName(String wireName) {
            this.wireName = wireName;
        }

        @Override
        public String toString() {
            return wireName;
        }
    }

    public final List<String> names = new ArrayList<>();
    public final List<String> values = new ArrayList<>();

    public void add(String name, String value) {
        names.add(name);
        values.add(value);
    }

    /** The first value of the header, or null when absent. */
    public String get(HeaderName name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name.wireName)) {
                return values.get(i);
            }
        }
        return null;
    }

    public void remove(HeaderName name) {
        for (int i = names.size() - 1; i >= 0; i--) {
            if (names.get(i).equalsIgnoreCase(name.wireName)) {
                names.remove(i);
                values.remove(i);
            }
        }
    }

    /** Replaces the header's values with this one. */
    public void set(HeaderName name, String value) {
        remove(name);
        add(name.wireName, value);
    }

    /** The header lines, each ending in CRLF. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            sb.append(names.get(i)).append(": ").append(values.get(i)).append("\r\n");
        }
        return sb.toString();
    }
}
