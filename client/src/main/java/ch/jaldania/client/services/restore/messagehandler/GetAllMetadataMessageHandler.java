/*
 * Reads every metadata entry kept in the sender's storage instance and leaves out the
 * ciphering-data entry. It groups the rest into size-bounded batches, sends each batch back as its
 * own response, then logs how long each phase took. The nested Factory declares the storage pool
 * and connection factory as prerequisites and builds the handler from them, so the handler keeps
 * no per-request state between calls.
 */
package ch.jaldania.client.services.restore.messagehandler;

import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.connectors.client.details.AbstractMessageHandler;
import ch.jaldania.client.services.connectors.client.details.MessageSerializer;
import ch.jaldania.client.services.db.ClientStoragePool;
import ch.jaldania.client.services.messages.GetAllMetadataMessage;
import ch.jaldania.client.services.messages.GetAllMetadataResponseMessage;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.common.clients.db.entities.EncryptedCipheringData;
import ch.jaldania.common.clients.db.entities.Metadata;

import jakarta.enterprise.context.Dependent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Answers with all metadata stored for the sender. It is split into several responses, each
 * carrying the part index and the total part count.
 */
public class GetAllMetadataMessageHandler extends AbstractMessageHandler<GetAllMetadataMessage> {
	private final ClientStoragePool clientStoragePool;
	private final ConnectionFactory connectionFactory;

	public GetAllMetadataMessageHandler(ClientStoragePool clientStoragePool, ConnectionFactory connectionFactory) {
		super(GetAllMetadataMessage.class);
		this.clientStoragePool = clientStoragePool;
		this.connectionFactory = connectionFactory;
	}

	@Override
	public void handleReceive(MessageSerializer.ReceivedMessageAndSender<GetAllMetadataMessage> messageAndSender) {
		final long startTime = System.currentTimeMillis();

		// The entry with EncryptedCipheringData.ID is dropped here because
		// GetCipheringDataMessageHandler serves it on its own, so a full listing never includes
		// it.
		final List<Metadata> allMetadata = clientStoragePool.getInstanceFor(messageAndSender.sender())
				.getAllMetadata()
				.stream()
				.filter((m) -> !m.getId().equals(EncryptedCipheringData.ID))
				.toList();

		final long timeAfterGettingMetadata = System.currentTimeMillis();

		// Each entry's size is estimated as its data length plus 20. For example, an entry with
		// 1000 data bytes counts as 1020 toward a batch's limit, and the limit itself is applied
		// inside the connection factory.
		final List<ArrayList<Metadata>> metadataSplitInSendableJunks = connectionFactory.splitInSendableJunks(
				allMetadata,
				metadata -> metadata.getData().length + 20);

		final long timeAfterSplitting = System.currentTimeMillis();

		// Responses are submitted in index order, one per batch, and each reports the same total
		// taken from the batch list's size.
		for (int i = 0; i < metadataSplitInSendableJunks.size(); i++) {
			final ArrayList<Metadata> metadata = metadataSplitInSendableJunks.get(i);

			// Every part carries the request's correlation id, its own index and the total, so the
			// requester can match and reassemble the parts.
			connectionFactory.submitSend(new GetAllMetadataResponseMessage(metadata, messageAndSender.message().getCorrelationId(), i, metadataSplitInSendableJunks.size()), messageAndSender.sender());
		}

		final long timeAfterSending = System.currentTimeMillis();

		// Each phase time is the difference of two consecutive wall-clock readings, so the three
		// phase times add up to the total.
		logger.info("Listing {} metadata to send back to {} took {} ms, splitting in {} parts took {} ms, sending took {} ms (total {} ms)",
				allMetadata.size(),
				messageAndSender.sender(),
				timeAfterGettingMetadata - startTime,
				metadataSplitInSendableJunks.size(),
				timeAfterSplitting - timeAfterGettingMetadata,
				timeAfterSending - timeAfterSplitting,
				timeAfterSending - startTime
		);
	}

	/**
	 * Dependent scope gives each injection point its own factory instance.
	 */
	@Dependent
	public static class Factory implements LoggedInObjectFactory<GetAllMetadataMessageHandler> {
		@Override
		public Set<Class<?>> getPreRequiredTypes() {
			// Lists exactly the two types that build later reads back from preRequiredTypes.
			return Set.of(ClientStoragePool.class, ConnectionFactory.class);
		}

		@Override
		public GetAllMetadataMessageHandler build(PreRequiredTypes preRequiredTypes) {
			return new GetAllMetadataMessageHandler(
					preRequiredTypes.getRequiredType(ClientStoragePool.class),
					preRequiredTypes.getRequiredType(ConnectionFactory.class)
			);
		}
	}
}
