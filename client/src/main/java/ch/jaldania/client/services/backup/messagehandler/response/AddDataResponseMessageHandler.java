/*
 * Passes a peer's answer to an earlier data-block upload on to the TransmissionQueue. A Success
 * marks the block's hash as acknowledged by that sender. Any Failure marks the request as failed
 * and hands over the failure object itself. The queue is always told both the hash and the sender,
 * so it can tell apart replies from different peers for the same block.
 */
package ch.jaldania.client.services.backup.messagehandler.response;

import ch.jaldania.client.services.backup.transmission.queue.TransmissionQueue;
import ch.jaldania.client.services.connectors.client.details.AbstractMessageHandler;
import ch.jaldania.client.services.connectors.client.details.MessageSerializer;
import ch.jaldania.client.services.messages.AddDataResponseMessage;
import ch.jaldania.client.services.messages.StoreResponse;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;

import jakarta.enterprise.context.Dependent;

import java.util.Set;

public class AddDataResponseMessageHandler extends AbstractMessageHandler<AddDataResponseMessage> {

    private final TransmissionQueue transmissionQueue;

    public AddDataResponseMessageHandler(TransmissionQueue transmissionQueue) {
        super(AddDataResponseMessage.class);
        this.transmissionQueue = transmissionQueue;
    }

    @Override
    public void handleReceive(MessageSerializer.ReceivedMessageAndSender<AddDataResponseMessage> messageAndSender) {
        AddDataResponseMessage message = messageAndSender.message();

        StoreResponse response = message.getResponse();
        // Success and Failure are told apart by type. A response of neither type throws
        // IllegalStateException and leaves the queue unchanged; so does a null response, since
        // instanceof is false for null.
        if (response instanceof StoreResponse.Success) {
            transmissionQueue.markResponseReceived(message.getHash(), messageAndSender.sender());
        } else if (response instanceof StoreResponse.Failure failure) {
            transmissionQueue.markRequestFailed(message.getHash(), messageAndSender.sender(), failure);
        } else {
            throw new IllegalStateException();
        }
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<AddDataResponseMessageHandler> {

        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            // The queue is the only dependency this handler needs.
            return Set.of(TransmissionQueue.class);
        }

        @Override
        public AddDataResponseMessageHandler build(PreRequiredTypes preRequiredTypes) {
            return new AddDataResponseMessageHandler(
                    preRequiredTypes.getRequiredType(TransmissionQueue.class)
            );
        }
    }
}
