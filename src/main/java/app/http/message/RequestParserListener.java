package app.http.message;

import org.slf4j.Logger;

/** Told when the parser completes a request. */
public enum RequestParserListener {
    INSTANCE;

    public void onRequest(HttpRequest request, Logger log) {
        if (log.isDebugEnabled()) {
            log.debug("Parsed request: {}", request.summary());
        }
    }
}
