package app.http.message;

import app.config.policy.Charsets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import org.slf4j.Logger;

/** A request from a proxy client, parsed as its bytes arrive. */
public class HttpRequest {
    public RequestLine requestLine;
    public HttpHeaders headers = new HttpHeaders();
    public boolean headersComplete;
    /** The Content-Length body, or null. */
    public byte[] body;

    /** Method, target and version, as in "GET /failedRequest HTTP 1.1". */
    public static class RequestLine {
        public final String method;
        public final String url;
        public final String version;

        public RequestLine(String rawLine) {
            String[] parts = rawLine.trim().split(" ", 3);
            method = parts[0];
            url = parts.length > 1 ? parts[1] : "";
            version = parts.length > 2 ? parts[2] : "";
        }

        @Override
        public String toString() {
            return method + " " + url + " " + version;
        }
    }

    /**
     * Consumes the available bytes of this request, keeping partial lines in the state.
     * @return true once the headers and any Content-Length body are complete; the bytes after
     *         them are left unread
     * @throws ParseException if the input is not an HTTP request
     */
    public boolean parse(InputStream in, RequestParserState state, Logger log, RequestParserListener listener)
            throws ParseException {
        try {
            while (!headersComplete || state.bodyLeft > 0) {
                if (headersComplete) {
                    byte[] chunk = in.readNBytes(state.bodyLeft);
                    if (chunk.length == 0) {
                        return false;
                    }
                    state.body.write(chunk);
                    state.bodyLeft -= chunk.length;
                    continue;
                }
                int b = in.read();
                if (b < 0) {
                    return false;
                }
                if (requestLine == null && state.line.length() == 0 && (b < 'A' || b > 'Z')) {
                    throw new ParseException("Not a request method", 0);
                }
                if (b != '\n') {
                    state.line.append((char) b);
                    continue;
                }
                String line = state.line.toString().trim();
                state.line.setLength(0);
                if (requestLine == null) {
                    if (!line.matches("[A-Z]+ \\S+ HTTP/\\d\\.\\d")) {
                        throw new ParseException("Bad request line: " + line, 0);
                    }
                    requestLine = new RequestLine(line);
                } else if (line.isEmpty()) {
                    headersComplete = true;
                    String length = headers.get(HttpHeaders.HeaderName.CONTENT_LENGTH);
                    state.bodyLeft = length == null ? 0 : Integer.parseInt(length.trim());
                    state.body = new ByteArrayOutputStream(state.bodyLeft);
                } else {
                    int colon = line.indexOf(':');
                    if (colon <= 0) {
                        throw new ParseException("Bad header: " + line, 0);
                    }
                    headers.add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
        } catch (IOException | NumberFormatException e) {
            throw new ParseException(e.toString(), 0);
        }
        body = state.body.size() > 0 ? state.body.toByteArray() : null;
        listener.onRequest(this, log);
        return true;
    }

    /** The request as sent on to the server, with the given target in its request line. */
    public byte[] toBytes(String target) {
        byte[] head = (requestLine.method + " " + target + " " + requestLine.version + "\r\n" + headers + "\r\n")
                .getBytes(Charsets.HEADERS);
        if (body == null) {
            return head;
        }
        byte[] all = java.util.Arrays.copyOf(head, head.length + body.length);
        System.arraycopy(body, 0, all, head.length, body.length);
        return all;
    }

    public String summary() {
        return requestLine + " host=" + headers.get(HttpHeaders.HeaderName.HOST);
    }
}
