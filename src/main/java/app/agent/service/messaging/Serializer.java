/*
 * Writes a map of message lists, keyed by log type, as JSON using a shared mapper that
 * MessageCodec in this package also uses.
 */
package app.agent.service.messaging;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.mobophiles.agent.messaging.model.Message;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/** Writes console messages as JSON, field by field. */
public class Serializer {
    /**
     * Getters, setters and creators are not auto-detected, while fields of any visibility are, so
     * the JSON follows declared fields, private ones included. Empty objects write {} instead of
     * failing, and unknown properties are ignored when reading.
     */
    static final ObjectMapper MAPPER = JsonMapper.builder()
            .visibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .visibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .build();

    /** The messages by log type string, as UTF-8 JSON. */
    public byte[] serialize(Map<String, List<? extends Message>> messages) throws IOException {
        return MAPPER.writeValueAsBytes(messages);
    }
}
