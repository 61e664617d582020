package app.service.tracking;

/** Requests waiting to be sent. */
public class RequestQueue {
}
