package app.core.db.factory;

/** Readies the usage components once they are wired; they need nothing more here. */
public class Bootstrap {
    public void initialize() {
    }
}
