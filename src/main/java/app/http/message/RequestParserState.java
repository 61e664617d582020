package app.http.message;

import java.io.ByteArrayOutputStream;

/** What the request parser keeps between reads: the partial line and the body still to come. */
public class RequestParserState {
    /** The input is not HTTP and is passed through as raw bytes. */
    public boolean passThrough;
    public final StringBuilder line = new StringBuilder();
    public ByteArrayOutputStream body;
    public int bodyLeft;
}
