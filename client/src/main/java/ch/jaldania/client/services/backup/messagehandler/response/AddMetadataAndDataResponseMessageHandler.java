/*
 * Passes a peer's answer to an upload of one metadata entry together with its data on to the
 * TransmissionQueue. The entry is identified by the metadata id, the data hash and the sender. A
 * Success marks that pair as acknowledged; a Failure marks it failed and passes the failure object
 * along. Any other response type throws, and the queue stays as it was.
 */
package ch.jaldania.client.services.backup.messagehandler.response;

import ch.jaldania.client.services.backup.transmission.queue.TransmissionQueue;
import ch.jaldania.client.services.connectors.client.details.AbstractMessageHandler;
import ch.jaldania.client.services.connectors.client.details.MessageSerializer;
import ch.jaldania.client.services.messages.AddMetadataAndDataResponseMessage;
import ch.jaldania.client.services.messages.StoreResponse;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;

import jakarta.enterprise.context.Dependent;

import java.util.Set;

public class AddMetadataAndDataResponseMessageHandler extends AbstractMessageHandler<AddMetadataAndDataResponseMessage> {

    private final TransmissionQueue transmissionQueue;

    public AddMetadataAndDataResponseMessageHandler(TransmissionQueue transmissionQueue) {
        super(AddMetadataAndDataResponseMessage.class);
        this.transmissionQueue = transmissionQueue;
    }

    @Override
    public void handleReceive(MessageSerializer.ReceivedMessageAndSender<AddMetadataAndDataResponseMessage> messageAndSender) {
        AddMetadataAndDataResponseMessage message = messageAndSender.message();

        StoreResponse response = message.getResponse();
        // Both the metadata id and the data hash go to the queue, so the queue's methods here
        // differ from the single-hash ones used for plain data replies.
        if (response instanceof StoreResponse.Success) {
            transmissionQueue.markResponseReceived(message.getMetadataId(), message.getDataHash(), messageAndSender.sender());
        } else if (response instanceof StoreResponse.Failure failure) {
            // The bound failure is forwarded unchanged; this handler neither logs it nor retries.
            transmissionQueue.markRequestFailed(message.getMetadataId(), message.getDataHash(), messageAndSender.sender(), failure);
        } else {
            // Reached for a null response or a StoreResponse that is neither Success nor Failure.
            throw new IllegalStateException();
        }
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<AddMetadataAndDataResponseMessageHandler> {

        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            // Only the TransmissionQueue is needed.
            return Set.of(TransmissionQueue.class);
        }

        @Override
        public AddMetadataAndDataResponseMessageHandler build(PreRequiredTypes preRequiredTypes) {
            return new AddMetadataAndDataResponseMessageHandler(
                    preRequiredTypes.getRequiredType(TransmissionQueue.class)
            );
        }
    }
}
