package app.core.db.factory;

/** Builds resources the database keeps. */
public interface ResourceFactory {
}
