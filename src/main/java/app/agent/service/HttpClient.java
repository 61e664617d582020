/*
 * Turns a URL string into an HttpRequest and reports a malformed URL as a ParseException at offset
 * 0 whose message includes the URL, so building and executing a request raise the same checked
 * exception type.
 */
package app.agent.service;

import app.agent.http.client.Headers;
import app.agent.http.client.HttpRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;

/** Creates outgoing requests. */
public final class HttpClient {
    private HttpClient() {
    }

    public static HttpRequest createRequest(String method, String url, Headers headers, byte[] body) throws ParseException {
        try {
            return new HttpRequest(method, new URL(url), headers, body);
        } catch (MalformedURLException e) {
            throw new ParseException(e.getMessage() + ": " + url, 0);
        }
    }
}
