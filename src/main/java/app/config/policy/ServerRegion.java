package app.config.policy;

/**
 * Server region for data compression server
 *
 */
public enum ServerRegion {
    AUTO("AUTOSELECT"),
    US_WEST("US_WEST"),
    US_EAST("US_EAST"),
    EU("EU"),
    ASIA_PACIFIC("ASIA_PACIFIC"),
    QA("QA"),
    DEV("DEV"),
    US("US"),
    CA_CENTRAL("CA_CENTRAL");

    /**
     * parse() matches against this code. The field is not final, so changing it changes what
     * parse() accepts.
     */
    public String code;

    ServerRegion(final String code) {
        this.code = code;
    }


    /**
     * Parse out a ServerRegion from text. Defaults to "Auto-select"
     * if the text is the auto-select region; otherwise, it matches
     * against the region code.
     *
     * If the text was not recognized, default to auto-select.
     *
     * @param text Text to parse into a ServerRegion; must not be null
     * @return A ServerRegion value. Either the specified value, if
     *          recognized, or "AUTO" if it wasn't recognized.
     */
    public static ServerRegion parse(final String text) {
        final ServerRegion defValue = AUTO;

        // AUTO's code is "AUTOSELECT", so "auto" alone is not matched here. It still falls through
        // to AUTO at the end.
        if (text.equalsIgnoreCase(AUTO.toString())) {
            return defValue;
        }

        // Case-insensitive match against the region codes.
        for (ServerRegion region : ServerRegion.values()) {
            if (text.equalsIgnoreCase(region.toString())) {
                return region;
            }
        }

        // Default to auto-select
        return defValue;
    }

    @Override
    public String toString() {
        return this.code;
    }
}
