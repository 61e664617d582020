package app.config.json;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * A JSON object read as text values; a response field of this type holds the nested object.
 */
public class JsonNode {
    public final com.fasterxml.jackson.databind.JsonNode node;

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public JsonNode(com.fasterxml.jackson.databind.JsonNode node) {
        this.node = node;
    }

    /** The field's value as text, or null when it is missing or null. */
    public String get(String fieldName) {
        com.fasterxml.jackson.databind.JsonNode value = node.get(fieldName);
        return value == null || value.isNull() ? null : value.asText();
    }
}
