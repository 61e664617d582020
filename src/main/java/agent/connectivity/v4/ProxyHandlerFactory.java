/*
 * Dagger factory that builds a new ProxyConnectionHandler on each get() call, taking every
 * constructor argument from its own Provider. Nothing is cached, so each call asks every provider
 * again. Handlers are distinct objects, but they share any dependency that a provider returns as a
 * single instance.
 */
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

@DaggerGenerated
public final class ProxyHandlerFactory implements Factory {
    /**
     * One provider per handler constructor argument; get() calls each one, so none may be null by
     * then.
     */
    public final Provider<Context> contextProvider;
    public final Provider<EventBus> eventBusProvider;
    public final Provider<MessageFactory> messageFactoryProvider;
    public final Provider<Notifier> notifierProvider;
    public final Provider<AppSettings> settingsProvider;
    public final Provider<AgentSettings> preferencesProvider;
    public final Provider<ProxyTracker> proxyTrackerProvider;
    public final Provider<StateStore> stateStoreProvider;
    public final Provider<DataCompressionProxyManager> proxyManagerProvider;
    public final Provider<ServiceRegistry> servicesProvider;

    /**
     * The parameter order here differs from the field order. get() must pass values in
     * ProxyConnectionHandler's constructor order: context, event bus, message factory,
     * preferences, state store, tracker, settings, manager, Notifier, registry.
     */
    public ProxyHandlerFactory(Provider<Context> contextProvider, Provider<EventBus> eventBusProvider, Provider<MessageFactory> messageFactoryProvider, Provider<AgentSettings> preferencesProvider, Provider<StateStore> stateStoreProvider, Provider<ProxyTracker> proxyTrackerProvider, Provider<AppSettings> settingsProvider, Provider<DataCompressionProxyManager> proxyManagerProvider, Provider<Notifier> notifierProvider, Provider<ServiceRegistry> servicesProvider) {
        this.contextProvider = contextProvider;
        this.eventBusProvider = eventBusProvider;
        this.messageFactoryProvider = messageFactoryProvider;
        this.preferencesProvider = preferencesProvider;
        this.stateStoreProvider = stateStoreProvider;
        this.proxyTrackerProvider = proxyTrackerProvider;
        this.settingsProvider = settingsProvider;
        this.proxyManagerProvider = proxyManagerProvider;
        this.notifierProvider = notifierProvider;
        this.servicesProvider = servicesProvider;
    }

    @Override
    public Object get() {
        // Each argument here has a different declared type, so a provider passed in the wrong
        // place fails to compile.
        return new ProxyConnectionHandler(this.contextProvider.get(), this.eventBusProvider.get(), this.messageFactoryProvider.get(), this.preferencesProvider.get(), this.stateStoreProvider.get(), this.proxyTrackerProvider.get(), this.settingsProvider.get(), this.proxyManagerProvider.get(), this.notifierProvider.get(), this.servicesProvider.get());
    }
}
