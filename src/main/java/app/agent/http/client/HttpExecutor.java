package app.agent.http.client;

import java.io.IOException;
import java.text.ParseException;

/** Sends a request whose method, URL and body are fixed, and returns the response. */
public interface HttpExecutor {
    HttpResponse execute(long timeoutMs, Headers.Header[] extraHeaders) throws ParseException, IOException;
}
