package app.agent.http.client;

import java.util.ArrayList;
import java.util.List;

/** The headers of an outgoing request, in order, one value a name. */
public class Headers {
    public final List<Header> list = new ArrayList<>();

    /** Sets a header, replacing any earlier value of the same name (case-insensitive). */
    public void set(String name, String value) {
        list.removeIf(h -> h.name.equalsIgnoreCase(name));
        list.add(new Header(name, value));
    }

    public String get(String name) {
        for (Header h : list) {
            if (h.name.equalsIgnoreCase(name)) {
                return h.value;
            }
        }
        return null;
    }

    /** One header line. */
    public static class Header {
        public final String name;
        public final String value;

        public Header(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
