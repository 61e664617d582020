package com.mobophiles.agent.messaging;

/** A console message that cannot be read. */
public class MessageException extends Exception {
    public MessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
