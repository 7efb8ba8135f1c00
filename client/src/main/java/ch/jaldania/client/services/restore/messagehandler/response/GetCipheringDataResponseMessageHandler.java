/*
 * Handles a ciphering data response by logging the sender and the received EncryptedCipheringData.
 * Nothing else is done with the data. Its Factory overrides only build and asks for no services.
 */
package ch.jaldania.client.services.restore.messagehandler.response;

import ch.jaldania.client.services.connectors.client.details.AbstractMessageHandler;
import ch.jaldania.client.services.connectors.client.details.MessageSerializer;
import ch.jaldania.client.services.messages.GetCipheringDataResponseMessage;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.common.clients.db.entities.EncryptedCipheringData;

import jakarta.enterprise.context.Dependent;

public class GetCipheringDataResponseMessageHandler extends AbstractMessageHandler<GetCipheringDataResponseMessage> {
    /**
     * No services are needed, because the handler only writes to the log.
     */
    public GetCipheringDataResponseMessageHandler() {
        super(GetCipheringDataResponseMessage.class);
    }

    @Override
    public void handleReceive(final MessageSerializer.ReceivedMessageAndSender<GetCipheringDataResponseMessage> messageAndSender) {
        final EncryptedCipheringData cipheringData = messageAndSender.message().getCipheringData();

        // The data enters the log through its string form and is neither stored nor passed on.
        this.logger.info("Received ciphering data back from " + messageAndSender.sender() + ": " + cipheringData);
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<GetCipheringDataResponseMessageHandler> {
        @Override
        public GetCipheringDataResponseMessageHandler build(final PreRequiredTypes preRequiredTypes) {
            return new GetCipheringDataResponseMessageHandler();
        }
    }
}
