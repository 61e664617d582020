package app.core.db.model;

/** An account whose traffic and cache use are counted. */
public class Account {
}
