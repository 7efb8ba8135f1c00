/*
 * Turns raw bytes into messages and routes them to handlers. Each message is deserialized and its
 * signature checked on the caller's thread, then dispatched on a virtual thread to the handler
 * registered for the message's exact runtime class. Handler failures are logged, not rethrown.
 */
package ch.jaldania.client.services.connectors.client.details;

import ch.jaldania.architecture.ImmutableMap;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;
import ch.jaldania.client.services.messages.AbstractMessage;

import java.lang.invoke.MethodHandles;
import java.util.concurrent.ExecutorService;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageHandlerManager {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Keyed by exact class, so a subclass of a message type does not reach the parent type's
     * handler.
     */
    private final ImmutableMap<Class<?>, AbstractMessageHandler<?>> handlers;
    private final MessageSerializer messageSerializer;
    private final ExecutorService messageHandlerExecutor = ThreadPoolHelper.newVirtualThreadExecutor("message-handler");

    public MessageHandlerManager(
            MessageSerializer messageSerializer,
            ImmutableMap<Class<?>, AbstractMessageHandler<?>> handlers
    ) {
        this.messageSerializer = messageSerializer;
        this.handlers = handlers;
    }

    public void handleReceivedMessage(byte[] messageBytes) {
        var receivedMessageAndSender = messageSerializer.deserialize(messageBytes);
        // A bad signature throws on the caller's thread before any handler runs; valid messages
        // return as soon as they are queued.
        if (!receivedMessageAndSender.hadValidSignature()) {
            throw new IllegalArgumentException("Got a " + receivedMessageAndSender.message().getClass().getSimpleName()
                    + " (claimed to be from " + receivedMessageAndSender.sender() + ") but the signature was not valid");
        }
        // The handler runs later, so its outcome never reaches the caller of this method.
        messageHandlerExecutor.submit(() -> {
            handleReceivedMessage(receivedMessageAndSender);
        });
    }

    @VisibleForTesting
    public <T extends AbstractMessage> void handleReceivedMessage(MessageSerializer.ReceivedMessageAndSender<T> receivedMessageAndSender) {
        try {
            getCorrespondingMessageHandler(receivedMessageAndSender.message()).handleReceive(receivedMessageAndSender);
        } catch (RuntimeException e) {
            logger.error("Error while handling message", e);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends AbstractMessage> AbstractMessageHandler<T> getCorrespondingMessageHandler(T message) {
        // The unchecked cast relies on each key mapping to a handler for that same class.
        return (AbstractMessageHandler<T>) handlers.get(message.getClass()).orElseThrow(() ->
                new IllegalArgumentException("No handler implemented for " + message.getClass()));
    }

    @Override
    public String toString() {
        return  "MessageHandlerManager{" +
                "handlers=" + handlers +
                ", messageSerializer=" + messageSerializer +
                '}';
    }
}
