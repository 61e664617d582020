package agent.connectivity.v4;

import android.content.Context;

import com.mobophiles.common.config.DataCompressionProxyManager;

import app.agent.core.AppSettings;
import app.config.policy.AgentSettings;
import app.service.EventBus;
import app.agent.proxy.ProxyTracker;
import app.agent.service.ServiceRegistry;
import app.agent.service.StateStore;
import app.agent.service.messaging.MessageFactory;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds a new ProxyConnectionHandler on every get(). No instance is cached, and each provider is
 * called once per get().
 */
@DaggerGenerated
public final class ProxyHandlerFactory implements Factory {
    public final Provider<Context> contextProvider;
    public final Provider<EventBus> connectionProvider;
    public final Provider<MessageFactory> networkProvider;
    public final Provider<DnsCache> handlerProvider;
    public final Provider<AppSettings> settingsProvider;
    public final Provider<AgentSettings> stateProvider;
    public final Provider<ProxyTracker> monitorProvider;
    public final Provider<StateStore> sessionProvider;
    public final Provider<DataCompressionProxyManager> managerProvider;
    public final Provider<ServiceRegistry> trafficProvider;

    /**
     * The parameter order here differs from the field order. get() must pass values in
     * ProxyConnectionHandler's constructor order: context, event bus, message factory,
     * preferences, state store, tracker, settings, manager, DnsCache, registry.
     */
    public ProxyHandlerFactory(Provider<Context> contextProvider, Provider<EventBus> connectionProvider, Provider<MessageFactory> networkProvider, Provider<AgentSettings> stateProvider, Provider<StateStore> sessionProvider, Provider<ProxyTracker> monitorProvider, Provider<AppSettings> settingsProvider, Provider<DataCompressionProxyManager> managerProvider, Provider<DnsCache> handlerProvider, Provider<ServiceRegistry> trafficProvider) {
        this.contextProvider = contextProvider;
        this.connectionProvider = connectionProvider;
        this.networkProvider = networkProvider;
        this.stateProvider = stateProvider;
        this.sessionProvider = sessionProvider;
        this.monitorProvider = monitorProvider;
        this.settingsProvider = settingsProvider;
        this.managerProvider = managerProvider;
        this.handlerProvider = handlerProvider;
        this.trafficProvider = trafficProvider;
    }

    @Override
    public Object get() {
        return new ProxyConnectionHandler(this.contextProvider.get(), this.connectionProvider.get(), this.networkProvider.get(), this.stateProvider.get(), this.sessionProvider.get(), this.monitorProvider.get(), this.settingsProvider.get(), this.managerProvider.get(), this.handlerProvider.get(), this.trafficProvider.get());
    }
}
