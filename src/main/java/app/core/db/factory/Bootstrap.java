package app.core.db.factory;

/** Readies the usage components once they are wired. */
public class Bootstrap {
    public boolean initialized;

    public void initialize() {
        initialized = true;
    }
}
