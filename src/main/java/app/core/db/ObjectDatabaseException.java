package app.core.db;

/** The object database could not be read. */
public class ObjectDatabaseException extends Exception {
}
