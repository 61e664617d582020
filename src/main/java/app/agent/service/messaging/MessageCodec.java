package app.agent.service.messaging;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.mobophiles.agent.messaging.AgentControlMessage;
import com.mobophiles.agent.messaging.MessageException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The console's wire form. A request starts with a header block: the org (rpc name) on the first
 * line, one "name: value" line per header, then an empty line; the payload follows directly. A
 * reply is an AgentControlMessage as JSON.
 */
public final class MessageCodec {
    /** The key under which decodeHeaders returns the org. */
    public static final String ORG = ":org";

    private MessageCodec() {
    }

    public static String encode(String org, Map<String, String> headers) {
        StringBuilder sb = new StringBuilder(org).append('\n');
        for (Map.Entry<String, String> header : headers.entrySet()) {
            sb.append(header.getKey()).append(": ").append(header.getValue()).append('\n');
        }
        return sb.append('\n').toString();
    }

    /** Reads a header block up to its empty line, leaving the stream at the payload. */
    public static Map<String, String> decodeHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put(ORG, readLine(in));
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(": ");
            headers.put(line.substring(0, colon), line.substring(colon + 2));
        }
        return headers;
    }

    public static byte[] encode(AgentControlMessage message) throws IOException {
        return Serializer.MAPPER.writeValueAsBytes(message);
    }

    public static AgentControlMessage decode(InputStream in) throws IOException, MessageException {
        try {
            return Serializer.MAPPER.readValue(in, AgentControlMessage.class);
        } catch (JsonProcessingException e) {
            throw new MessageException("Not a control message: " + e.getOriginalMessage(), e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("Header block ends early");
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}
