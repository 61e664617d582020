package app.service;

/**
 * The agent's event bus. Handlers are methods annotated with Guava's Subscribe (also on an
 * interface method); post delivers on the caller's thread.
 */
public class EventBus {
    private final com.google.common.eventbus.EventBus bus =
            new com.google.common.eventbus.EventBus("agent");

    public void subscribe(Object subscriber) {
        bus.register(subscriber);
    }

    public void unsubscribe(Object subscriber) {
        bus.unregister(subscriber);
    }

    public void post(Object event) {
        bus.post(event);
    }
}
