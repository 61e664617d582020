/*
 * Holds one setting value as a kind, a type tag and one field per type. Each public constructor
 * sets the tag and only the matching field. The accessors return their field without checking the
 * tag.
 */
package app.config.policy;

import java.util.Set;

/** One typed setting value, as SettingsDefaults hands it out. */
public class PreferenceValue {

    /** STATIC values are fixed; DYNAMIC ones are worked out again on each lookup. */
    public enum SettingKind { STATIC, DYNAMIC }

    public final SettingKind kind;
    public final PreferenceType valueType;
    /** True for every value built by a constructor, even a null String. */
    public boolean isSet = true;
    public boolean booleanValue;
    public int intValue;
    public long longValue;
    public float floatValue;
    public String stringValue;
    public Set<String> stringSetValue;

    public PreferenceValue(SettingKind kind, boolean value) {
        this(kind, PreferenceType.Boolean);
        booleanValue = value;
    }

    public PreferenceValue(SettingKind kind, int value) {
        this(kind, PreferenceType.Int);
        intValue = value;
    }

    public PreferenceValue(SettingKind kind, long value) {
        this(kind, PreferenceType.Long);
        longValue = value;
    }

    public PreferenceValue(SettingKind kind, String value) {
        this(kind, PreferenceType.String);
        stringValue = value;
    }

    public PreferenceValue(SettingKind kind, Set<String> value) {
        this(kind, PreferenceType.StringSet);
        stringSetValue = value;
    }

    /**
     * Private, so every instance is built through a typed constructor whose tag matches the field
     * it fills.
     */
    private PreferenceValue(SettingKind kind, PreferenceType valueType) {
        this.kind = kind;
        this.valueType = valueType;
    }

    /**
     * On a value tagged with another type this returns false, the field's default, rather than
     * failing. Check valueType first when the type is not known.
     */
    public boolean asBoolean() {
        return booleanValue;
    }

    public int asInt() {
        return intValue;
    }

    public long asLong() {
        return longValue;
    }

    /**
     * A String value built with null returns null here, even though isSet is true.
     */
    public String asString() {
        return stringValue;
    }

    /**
     * Returns the same field as asString.
     */
    public String getStringValue() {
        return stringValue;
    }

    public Set<String> asStringSet() {
        return stringSetValue;
    }
}
