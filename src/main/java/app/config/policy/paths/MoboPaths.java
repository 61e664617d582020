package app.config.policy.paths;

/** A directory of the client; BIN_DIR is its runtime directory, unset until the paths are set. */
public class MoboPaths {
    public static MoboPaths BIN_DIR;
    public final String path;

    public MoboPaths(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return path;
    }
}
