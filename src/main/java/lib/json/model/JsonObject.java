package lib.json.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

/**
 * A JSON object being built; nested maps become nested objects.
 */
public class JsonObject extends HashMap<String, Object> {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String toJsonString(Map map) {
        try {
            return MAPPER.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
