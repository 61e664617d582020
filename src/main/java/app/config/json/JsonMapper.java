package app.config.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Maps JSON onto classes whose public fields are named as the keys; unknown keys are ignored.
 */
public class JsonMapper {
    public final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public <T> T readValue(String json, Class<T> type) throws IOException {
        return mapper.readValue(json, type);
    }
}
