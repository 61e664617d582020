package app.service.tracking;

/** Cached facts about the networks seen. */
public class NetworkCache {
}
