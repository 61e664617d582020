package app.service.tracking;

/** Controls traffic for the cache engine. */
public class TrafficController {
}
