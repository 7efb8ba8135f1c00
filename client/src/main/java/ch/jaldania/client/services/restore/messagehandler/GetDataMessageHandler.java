/*
 * Answers a peer's request for a datablock by hash. It looks the hash up in the storage instance
 * kept for that sender and sends the result back to the same sender, whether or not a datablock
 * was found. The nested factory builds the handler once the storage pool and connection factory it
 * names as prerequisites are available in the logged-in context.
 */
package ch.jaldania.client.services.restore.messagehandler;

import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.connectors.client.details.AbstractMessageHandler;
import ch.jaldania.client.services.connectors.client.details.MessageSerializer;
import ch.jaldania.client.services.db.ClientStoragePool;
import ch.jaldania.client.services.messages.GetDataMessage;
import ch.jaldania.client.services.messages.GetDataResponseMessage;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.common.clients.db.entities.Datablock;

import jakarta.enterprise.context.Dependent;

import java.util.Optional;
import java.util.Set;

public class GetDataMessageHandler extends AbstractMessageHandler<GetDataMessage> {
	private final ConnectionFactory connectionFactory;
	private final ClientStoragePool clientStoragePool;

	public GetDataMessageHandler(ClientStoragePool clientStoragePool, ConnectionFactory connectionFactory) {
		super(GetDataMessage.class);
		this.connectionFactory = connectionFactory;
		this.clientStoragePool = clientStoragePool;
	}

	@Override
	public void handleReceive(MessageSerializer.ReceivedMessageAndSender<GetDataMessage> messageAndSender) {
		final byte[] hash = messageAndSender.message().getHash();
		// Storage is chosen by sender, so a peer is answered only from the storage instance held
		// for that peer.
		final Optional<Datablock> datablock = this.clientStoragePool.getInstanceFor(messageAndSender.sender()).getDatablock(hash);

		// Always reply, even without a datablock, so the sending side learns it will not get the data
		connectionFactory.submitSend(new GetDataResponseMessage(datablock), messageAndSender.sender());
	}

	@Dependent
	public static class Factory implements LoggedInObjectFactory<GetDataMessageHandler> {
		@Override
		public Set<Class<?>> getPreRequiredTypes() {
			return Set.of(ClientStoragePool.class, ConnectionFactory.class);
		}

		@Override
		public GetDataMessageHandler build(PreRequiredTypes preRequiredTypes) {
			return new GetDataMessageHandler(
					preRequiredTypes.getRequiredType(ClientStoragePool.class),
					preRequiredTypes.getRequiredType(ConnectionFactory.class)
			);
		}
	}
}
