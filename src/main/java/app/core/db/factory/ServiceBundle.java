package app.core.db.factory;

/** The services the cache engine is given. */
public class ServiceBundle {
}
