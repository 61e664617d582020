package app.agent.http.client;

/** A response: its status line and body. */
public class HttpResponse {
    public final StatusLine statusLine;
    public final byte[] body;

    public HttpResponse(StatusLine statusLine, byte[] body) {
        this.statusLine = statusLine;
        this.body = body;
    }

    /** The body, or null when there is none. */
    public byte[] getBody() {
        return body;
    }

    /** Status code and reason. */
    public static class StatusLine {
        public final int statusCode;
        public final String reason;

        public StatusLine(int statusCode, String reason) {
            this.statusCode = statusCode;
            this.reason = reason;
        }

        @Override
        public String toString() {
            return "HTTP/1.1 " + statusCode + (reason == null ? "" : " " + reason);
        }
    }
}
