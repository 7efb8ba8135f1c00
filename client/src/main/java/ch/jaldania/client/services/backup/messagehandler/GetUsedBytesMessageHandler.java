/*
 * Answers a peer's question about how many bytes this client stores for it. The handler looks up
 * the sender's storage in the pool, reads its getSizeBytes value and sends the number back to that
 * sender in a GetUsedBytesResponseMessage through submitSend. A nested Factory builds the handler
 * from the storage pool and the connection factory it declares as required.
 */
package ch.jaldania.client.services.backup.messagehandler;

import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.connectors.client.details.AbstractMessageHandler;
import ch.jaldania.client.services.connectors.client.details.MessageSerializer;
import ch.jaldania.client.services.db.ClientStoragePool;
import ch.jaldania.client.services.messages.GetUsedBytesMessage;
import ch.jaldania.client.services.messages.GetUsedBytesResponseMessage;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;

import jakarta.enterprise.context.Dependent;

import java.util.Set;

public class GetUsedBytesMessageHandler extends AbstractMessageHandler<GetUsedBytesMessage> {
    private final ClientStoragePool clientStoragePool;
    private final ConnectionFactory connectionFactory;

    public GetUsedBytesMessageHandler(ClientStoragePool clientStoragePool, ConnectionFactory connectionFactory) {
        super(GetUsedBytesMessage.class);
        this.clientStoragePool = clientStoragePool;
        this.connectionFactory = connectionFactory;
    }

    @Override
    public void handleReceive(MessageSerializer.ReceivedMessageAndSender<GetUsedBytesMessage> messageAndSender) {
        // The size is read from the storage instance for the sender, so each peer gets the figure
        // for its own storage. Nothing in the request body is read.
        long usedBytes = clientStoragePool.getInstanceFor(messageAndSender.sender()).getSizeBytes();
        connectionFactory.submitSend(new GetUsedBytesResponseMessage(usedBytes), messageAndSender.sender());
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<GetUsedBytesMessageHandler> {

        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            // Names the two types that build passes to the constructor.
            return Set.of(ClientStoragePool.class, ConnectionFactory.class);
        }

        @Override
        public GetUsedBytesMessageHandler build(PreRequiredTypes preRequiredTypes) {
            return new GetUsedBytesMessageHandler(
                    preRequiredTypes.getRequiredType(ClientStoragePool.class),
                    preRequiredTypes.getRequiredType(ConnectionFactory.class)
            );
        }
    }
}
