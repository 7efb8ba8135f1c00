/*
 * Handles the reply confirming that another user received the ciphering data and public key, and
 * only logs the sender and the creation time of the original request. Its nested Factory builds a
 * new handler without using any prerequisites.
 */
package ch.jaldania.client.services.login;

import ch.jaldania.client.services.connectors.client.details.AbstractMessageHandler;
import ch.jaldania.client.services.connectors.client.details.MessageSerializer;
import ch.jaldania.client.services.messages.AddCipheringDataAndPublicKeyResponseMessage;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;

import jakarta.enterprise.context.Dependent;

/**
 * Logs the confirmation that another user received the ciphering data and public key
 */
public class AddCipheringDataAndPublicKeyResponseMessageHandler extends AbstractMessageHandler<AddCipheringDataAndPublicKeyResponseMessage> {
	public AddCipheringDataAndPublicKeyResponseMessageHandler() {
		super(AddCipheringDataAndPublicKeyResponseMessage.class);
	}

	@Override
	public void handleReceive(MessageSerializer.ReceivedMessageAndSender<AddCipheringDataAndPublicKeyResponseMessage> messageAndSender) {
		// getRequestCreated is the timestamp the receiving side copied from the original message,
		// tying this confirmation to that request.
		logger.info("Ciphering data and public key successfully sent to " + messageAndSender.sender() +
				" at " + messageAndSender.message().getRequestCreated());
	}

	@Dependent
	public static class Factory implements LoggedInObjectFactory<AddCipheringDataAndPublicKeyResponseMessageHandler> {
		@Override
		public AddCipheringDataAndPublicKeyResponseMessageHandler build(PreRequiredTypes preRequiredTypes) {
			// The handler keeps no state, so preRequiredTypes is not used.
			return new AddCipheringDataAndPublicKeyResponseMessageHandler();
		}
	}
}
