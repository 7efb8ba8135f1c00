/*
 * Reads the hash of every datablock kept in the sender's storage instance, groups the hashes into
 * size-bounded batches and submits each batch as its own response. It then logs how long each
 * phase took. Unlike the metadata listing, no entry is filtered out. The nested Factory builds the
 * handler from the storage pool and connection factory that it declares as prerequisites.
 */
package ch.jaldania.client.services.restore.messagehandler;

import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.connectors.client.details.AbstractMessageHandler;
import ch.jaldania.client.services.connectors.client.details.MessageSerializer;
import ch.jaldania.client.services.db.ClientStoragePool;
import ch.jaldania.client.services.messages.ListDataMessage;
import ch.jaldania.client.services.messages.ListDataResponseMessage;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;

import jakarta.enterprise.context.Dependent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Sends the hashes of all datablocks stored for the sender, split into numbered parts.
 */
public class ListDataMessageHandler extends AbstractMessageHandler<ListDataMessage> {
	private final ClientStoragePool clientStoragePool;
	private final ConnectionFactory connectionFactory;

	public ListDataMessageHandler(ClientStoragePool clientStoragePool, ConnectionFactory connectionFactory) {
		super(ListDataMessage.class);
		this.clientStoragePool = clientStoragePool;
		this.connectionFactory = connectionFactory;
	}

	@Override
	public void handleReceive(MessageSerializer.ReceivedMessageAndSender<ListDataMessage> messageAndSender) {
		// This wall-clock reading starts the timing; each later reading is subtracted from the one
		// before it.
		final long startTime = System.currentTimeMillis();

		// Only hashes are read here, not block contents; a single block is fetched by its hash
		// through GetDataMessageHandler.
		final List<byte[]> datablockHashes = clientStoragePool.getInstanceFor(messageAndSender.sender()).getAllDatablockHashes();

		final long timeAfterGettingHashes = System.currentTimeMillis();

		// Each hash is estimated as its length plus 20. For example, a 32-byte hash counts as 52
		// toward a batch's limit, and the limit itself is applied inside the connection factory.
		final List<ArrayList<byte[]>> hashesSplitInSendableJunks = connectionFactory.splitInSendableJunks(
				datablockHashes,
				hash -> hash.length + 20);

		final long timeAfterSplitting = System.currentTimeMillis();

		// Responses are submitted in index order, and each reports the same total taken from the
		// batch list's size.
		for (int i = 0; i < hashesSplitInSendableJunks.size(); i++) {
			final ArrayList<byte[]> hashes = hashesSplitInSendableJunks.get(i);

			// Every part carries the request's correlation id, its index and the total part count,
			// so the requester can match and reassemble the list.
			connectionFactory.submitSend(new ListDataResponseMessage(hashes, messageAndSender.message().getCorrelationId(), i, hashesSplitInSendableJunks.size()), messageAndSender.sender());
		}

		final long timeAfterSending = System.currentTimeMillis();

		// Logs how long reading, splitting and sending each took, to locate slow steps on large
		// stores.
		logger.info("Listing {} hashes to send back to {} took {} ms, splitting in {} parts took {} ms, sending took {} ms (total {} ms)",
				datablockHashes.size(),
				messageAndSender.sender(),
				timeAfterGettingHashes - startTime,
				hashesSplitInSendableJunks.size(),
				timeAfterSplitting - timeAfterGettingHashes,
				timeAfterSending - timeAfterSplitting,
				timeAfterSending - startTime
		);
	}

	/**
	 * Dependent scope gives each injection point its own factory instance.
	 */
	@Dependent
	public static class Factory implements LoggedInObjectFactory<ListDataMessageHandler> {
		@Override
		public Set<Class<?>> getPreRequiredTypes() {
			// Lists the two types that build reads back from preRequiredTypes.
			return Set.of(ClientStoragePool.class, ConnectionFactory.class);
		}

		@Override
		public ListDataMessageHandler build(PreRequiredTypes preRequiredTypes) {
			// Arguments follow the constructor's order, storage pool first and connection factory
			// second.
			return new ListDataMessageHandler(
					preRequiredTypes.getRequiredType(ClientStoragePool.class),
					preRequiredTypes.getRequiredType(ConnectionFactory.class)
			);
		}
	}
}
