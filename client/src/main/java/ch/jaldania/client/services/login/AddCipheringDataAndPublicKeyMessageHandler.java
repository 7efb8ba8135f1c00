/*
 * Handles a message from another user that carries ciphering data and a signing public key. The
 * key is stored for the sender, the ciphering data is written as metadata into that sender's own
 * client storage, and a response carrying the request's creation time is sent back to the sender.
 * The nested Factory builds the handler for a logged-in session: the public key storage comes from
 * the container, while the storage pool and connection factory are requested from the session as
 * prerequisites.
 */
package ch.jaldania.client.services.login;

import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.connectors.client.details.AbstractMessageHandler;
import ch.jaldania.client.services.connectors.client.details.MessageSerializer;
import ch.jaldania.client.services.db.ClientStoragePool;
import ch.jaldania.client.services.db.PublicKeysStorage;
import ch.jaldania.client.services.encryption.strategy.SigningStrategy;
import ch.jaldania.client.services.entities.signing.PublicKey;
import ch.jaldania.client.services.messages.AddCipheringDataAndPublicKeyMessage;
import ch.jaldania.client.services.messages.AddCipheringDataAndPublicKeyResponseMessage;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.common.clients.db.entities.EncryptedCipheringData;
import ch.jaldania.common.clients.db.entities.Metadata;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

import java.util.Set;

/**
 * Stores the ciphering data and public key received from another user and confirms the receipt to the sender
 */
public class AddCipheringDataAndPublicKeyMessageHandler extends AbstractMessageHandler<AddCipheringDataAndPublicKeyMessage> {
	private final ClientStoragePool clientStoragePool;
	private final PublicKeysStorage publicKeysStorage;
	private final ConnectionFactory connectionFactory;

	public AddCipheringDataAndPublicKeyMessageHandler(ClientStoragePool clientStoragePool, PublicKeysStorage publicKeysStorage, ConnectionFactory connectionFactory) {
		super(AddCipheringDataAndPublicKeyMessage.class);
		this.clientStoragePool = clientStoragePool;
		this.publicKeysStorage = publicKeysStorage;
		this.connectionFactory = connectionFactory;
	}

	@Override
	public void handleReceive(MessageSerializer.ReceivedMessageAndSender<AddCipheringDataAndPublicKeyMessage> messageAndSender) {
		final AddCipheringDataAndPublicKeyMessage message = messageAndSender.message();

		// The ciphering data is stored under the fixed EncryptedCipheringData.ID key, so each new
		// message from the same sender replaces the previous value.
		final Metadata metadata = new Metadata(EncryptedCipheringData.ID, message.getCipheringData().data());
		// The strategy id is passed through SigningStrategy.getById and read back with getId
		// before it is stored with the sender and raw key bytes.
		final PublicKey publicKey = new PublicKey(messageAndSender.sender(), SigningStrategy.getById(message.getSigningStrategyId()).getId(),
				message.getRawPublicKey());

		publicKeysStorage.addIfDifferent(publicKey);
		// Each sender has a separate storage instance, so metadata from different users does not
		// overwrite each other.
		clientStoragePool.getInstanceFor(messageAndSender.sender()).persistOrReplaceMetadata(metadata);

		// Echoing the request's creation time lets the sender's response handler report which
		// request was confirmed.
		final AddCipheringDataAndPublicKeyResponseMessage responseMessage = new AddCipheringDataAndPublicKeyResponseMessage(message.getCreated());
		// The response is sent only after both storage steps return, so an exception in either
		// means no confirmation goes out.
		connectionFactory.submitSend(responseMessage, messageAndSender.sender());
	}

	@Dependent
	public static class Factory implements LoggedInObjectFactory<AddCipheringDataAndPublicKeyMessageHandler> {
		private final PublicKeysStorage publicKeyStorage;

		@Inject
		public Factory(PublicKeysStorage publicKeyStorage) {
			this.publicKeyStorage = publicKeyStorage;
		}

		@Override
		public Set<Class<?>> getPreRequiredTypes() {
			// These two types exist only for a logged-in session, so they are listed here and
			// taken from preRequiredTypes in build.
			return Set.of(ClientStoragePool.class, ConnectionFactory.class);
		}

		@Override
		public AddCipheringDataAndPublicKeyMessageHandler build(PreRequiredTypes preRequiredTypes) {
			return new AddCipheringDataAndPublicKeyMessageHandler(preRequiredTypes.getRequiredType(ClientStoragePool.class),
					publicKeyStorage, preRequiredTypes.getRequiredType(ConnectionFactory.class));
		}
	}
}
