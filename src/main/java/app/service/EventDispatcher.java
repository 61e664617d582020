package app.service;

/** Sends usage events to their listeners. */
public class EventDispatcher {
}
