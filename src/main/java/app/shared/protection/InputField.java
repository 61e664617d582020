package app.shared.protection;

/** One field of a submitted input form. */
public class InputField {
    public final String value;

    public InputField(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
