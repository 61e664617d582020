package app.common.feature.state;

/** The state of a feature's toggle. */
public interface FeatureState {

    enum State {
        ENABLED, ENABLED_NOT_RUNNING, DISABLED
    }
}
