/*
 * Holds the method, URL, headers and an optional body. Each execute opens its own
 * HttpURLConnection, sets the stored headers and then the extra ones, writes the body if there is
 * one, and reads the status and body into an HttpResponse. It disconnects in finally, so one
 * request can be executed more than once.
 */
package app.agent.http.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/** An outgoing HTTP request, sent over HttpURLConnection. */
public class HttpRequest implements HttpExecutor {
    public final String method;
    public final URL url;
    public final Headers headers;
    public final byte[] body;

    public HttpRequest(String method, URL url, Headers headers, byte[] body) {
        this.method = method;
        this.url = url;
        // A null headers argument becomes an empty set, so execute can iterate over it without a
        // check.
        this.headers = headers == null ? new Headers() : headers;
        this.body = body;
    }

    /** The body as text, or null when there is none. */
    public String getBody() {
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }

    @Override
    public HttpResponse execute(long timeoutMs, Headers.Header[] extraHeaders) throws ParseException, IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod(method);
            // The value is cast to int and bounds the connect and each read separately, so a whole
            // call can take longer than timeoutMs.
            conn.setConnectTimeout((int) timeoutMs);
            conn.setReadTimeout((int) timeoutMs);
            for (Headers.Header h : headers.list) {
                conn.setRequestProperty(h.name, h.value);
            }
            // Setting these after the stored headers lets an extra header replace a stored one of
            // the same name; a null array throws here.
            for (Headers.Header h : extraHeaders) {
                conn.setRequestProperty(h.name, h.value);
            }
            if (body != null) {
                conn.setDoOutput(true);
                // With fixed-length streaming the body is sent with a Content-Length of
                // body.length and is not buffered again.
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = conn.getResponseCode();
            // getResponseCode gives -1 when the reply has no valid HTTP status line.
            if (code < 0) {
                throw new ParseException("No valid status line from " + url, 0);
            }
            // Bodies of 4xx and 5xx replies come on the error stream, which may be null, while
            // getInputStream would throw for them.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            byte[] responseBody = null;
            if (in != null) {
                try (InputStream stream = in) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    stream.transferTo(bytes);
                    // A zero-length body becomes null, so callers see the same value for an empty
                    // body and a missing one.
                    responseBody = bytes.size() == 0 ? null : bytes.toByteArray();
                }
            }
            return new HttpResponse(new HttpResponse.StatusLine(code, conn.getResponseMessage()), responseBody);
        } finally {
            conn.disconnect();
        }
    }
}
