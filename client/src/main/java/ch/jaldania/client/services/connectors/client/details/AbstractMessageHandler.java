package ch.jaldania.client.services.connectors.client.details;

import ch.jaldania.client.services.messages.AbstractMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for a handler that accepts exactly one message class. That class is given to the
 * constructor and returned by getMessageType.
 */
public abstract class AbstractMessageHandler<M extends AbstractMessage> {
    /**
     * Uses the runtime subclass, so log lines name the concrete handler.
     */
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final Class<M> messageType;

    public AbstractMessageHandler(Class<M> messageType) {
        this.messageType = messageType;
    }

    /**
     * Handles a message received by a {@link Connection Connection}.
     * @param messageAndSender the received message, already deserialized
     */
    public abstract void handleReceive(MessageSerializer.ReceivedMessageAndSender<M> messageAndSender);

    public Class<M> getMessageType() {
        return messageType;
    }
}
