/*
 * Declares the operations a traffic-redirect controller offers: lifecycle calls (start, stop,
 * reset, clearState), setters for each input that drives it, queries on its current state and
 * level, and result and error hooks. Callers depend only on this contract, and each implementation
 * decides how the inputs combine into a state.
 */
package agent.connectivity.v4;

import agent.common.Func;
import app.config.policy.Callback;
import app.config.policy.NetworkRedirectState;
import app.config.policy.SystemEventType;
import app.config.policy.PreferenceChangedEvent;

import com.mobophiles.agent.messaging.model.ConnectionType;

/**
 * Contract for a traffic-redirect controller. It is driven by doze, power-save, target,
 * captive-portal, connection-type and restriction changes, and reports its state as a NetworkRedirectState.
 */
public interface ProxyController {
    void setDozeMode(boolean dozeMode);

    void notifyRestriction(String message, boolean enabled);

    void setTrafficRedirect(boolean enabled, boolean force);

    void setTarget(SystemEventType target);

    void setCaptivePortal(boolean captivePortal);

    void setListener(ServiceCallback serviceCallback);

    NetworkRedirectState getNetworkState();

    Class<?> getServiceClass();

    boolean isConnected();

    Func<Void, NetworkRedirectState> getPollCallback();

    int adjustLevel(int level);

    void setForegroundService(boolean foregroundService);

    void setEnabledFlag(boolean enabled);

    int getLevel();

    boolean isApplicable(SystemEventType target);

    void reset();

    NetworkRedirectState resolveState(NetworkRedirectState networkRedirectState);

    void onPreferenceChanged(PreferenceChangedEvent preferenceChangedEvent);

    /** Whether any tag set through notifyRestriction is still on. */
    boolean isShowingMainUI();

    void start();

    boolean isConnectionBlocked();

    boolean isSecure();

    boolean isCaptivePortal();

    void setConnectionBlocked(boolean connectionBlocked);

    void setConnectionType(ConnectionType connectionType);

    void setPending(boolean pending);

    void onResult(Object result);

    void onError(Object error);

    /**
     * The answer comes through the callback rather than as a return value, so an implementation
     * can reply later instead of blocking the caller.
     */
    void requestCheck(Callback<Boolean> callback);

    void stop();

    boolean matches(SystemEventType target);

    void setPowerSaveMode(boolean powerSaveMode);

    void clearState();
}
