/*
 * Passes a peer's single answer to a batch of metadata uploads on to the TransmissionQueue. The
 * one response applies to every id in the message. On Success each id is marked acknowledged by
 * the sender; on Failure each is marked failed with the same failure object. The ids are processed
 * on a parallel stream, so the queue is called from several threads at once.
 */
package ch.jaldania.client.services.backup.messagehandler.response;

import ch.jaldania.client.services.backup.transmission.queue.TransmissionQueue;
import ch.jaldania.client.services.connectors.client.details.AbstractMessageHandler;
import ch.jaldania.client.services.connectors.client.details.MessageSerializer;
import ch.jaldania.client.services.messages.AddMultipleMetadataResponseMessage;
import ch.jaldania.client.services.messages.StoreResponse;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;

import jakarta.enterprise.context.Dependent;

import java.util.Set;

public class AddMultipleMetadataResponseMessageHandler extends AbstractMessageHandler<AddMultipleMetadataResponseMessage> {

    private final TransmissionQueue transmissionQueue;

    public AddMultipleMetadataResponseMessageHandler(TransmissionQueue transmissionQueue) {
        super(AddMultipleMetadataResponseMessage.class);
        this.transmissionQueue = transmissionQueue;
    }

    @Override
    public void handleReceive(MessageSerializer.ReceivedMessageAndSender<AddMultipleMetadataResponseMessage> messageAndSender) {
        AddMultipleMetadataResponseMessage message = messageAndSender.message();

        StoreResponse response = message.getResponse();
        if (response instanceof StoreResponse.Success) {
            // Each id is marked in its own call, run in parallel with no fixed order. An empty id
            // list marks nothing. If one call throws, the exception leaves handleReceive, and
            // other ids may or may not have been marked already.
            message.getIds().stream()
                    .parallel()
                    .forEach(id -> transmissionQueue.markResponseReceived(id, messageAndSender.sender()));
        } else if (response instanceof StoreResponse.Failure failure) {
            // Every id in the batch gets the same failure instance, since the peer answered the
            // batch as a whole.
            message.getIds().stream()
                    .parallel()
                    .forEach(id -> transmissionQueue.markRequestFailed(id, messageAndSender.sender(), failure));
        } else {
            // A null or unknown response type throws before any id is marked.
            throw new IllegalStateException();
        }
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<AddMultipleMetadataResponseMessageHandler> {

        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            // Only the TransmissionQueue is needed.
            return Set.of(TransmissionQueue.class);
        }

        @Override
        public AddMultipleMetadataResponseMessageHandler build(PreRequiredTypes preRequiredTypes) {
            return new AddMultipleMetadataResponseMessageHandler(
                    preRequiredTypes.getRequiredType(TransmissionQueue.class)
            );
        }
    }
}
