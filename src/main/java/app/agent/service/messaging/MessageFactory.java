package app.agent.service.messaging;

/** Builds the agent's messages. */
public class MessageFactory {
}
