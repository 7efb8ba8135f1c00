/*
 * Answers a request for the sender's ciphering data by looking up one metadata entry in that
 * sender's storage instance and replying with its bytes as EncryptedCipheringData. The reply is a
 * single message built from the ciphering data alone, without the request's correlation id or any
 * part index, unlike the listing handlers. The nested Factory supplies the storage pool and
 * connection factory the handler needs.
 */
package ch.jaldania.client.services.restore.messagehandler;

import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.connectors.client.details.AbstractMessageHandler;
import ch.jaldania.client.services.connectors.client.details.MessageSerializer;
import ch.jaldania.client.services.db.ClientStoragePool;
import ch.jaldania.client.services.messages.GetCipheringDataMessage;
import ch.jaldania.client.services.messages.GetCipheringDataResponseMessage;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.common.clients.db.entities.EncryptedCipheringData;
import ch.jaldania.common.clients.db.entities.Metadata;

import jakarta.enterprise.context.Dependent;

import java.util.Optional;
import java.util.Set;

/**
 * Returns the ciphering data stored for the sender, read from the metadata entry with
 * EncryptedCipheringData.ID.
 */
public class GetCipheringDataMessageHandler extends AbstractMessageHandler<GetCipheringDataMessage> {
    /**
     * Resolved per request to the storage instance of the sending peer, so each peer only reaches
     * its own entries.
     */
    private final ClientStoragePool clientStoragePool;
    private final ConnectionFactory connectionFactory;

    public GetCipheringDataMessageHandler(ClientStoragePool clientStoragePool, ConnectionFactory connectionFactory) {
        super(GetCipheringDataMessage.class);
        this.clientStoragePool = clientStoragePool;
        this.connectionFactory = connectionFactory;
    }

    /**
     * Runs once per received GetCipheringDataMessage and either sends one reply or none.
     */
    @Override
    public void handleReceive(MessageSerializer.ReceivedMessageAndSender<GetCipheringDataMessage> messageAndSender) {
        // Looked up only in the storage instance for this sender.
        final Optional<Metadata> metadata = clientStoragePool.getInstanceFor(messageAndSender.sender()).getMetadata(EncryptedCipheringData.ID);

        // When the entry is absent, only a log line is written and no reply is sent.
        if (metadata.isEmpty()) {
            // Naming the sender in the log line shows which peer asked for ciphering data that
            // this client does not hold, since that peer gets no answer.
            logger.error("Could not return ciphering data to " + messageAndSender.sender() + " as it was not found locally");
        } else {
            // The stored bytes are wrapped unchanged.
            connectionFactory.submitSend(new GetCipheringDataResponseMessage(new EncryptedCipheringData(metadata.get().getData())), messageAndSender.sender());
        }
    }

    /**
     * Dependent scope gives each injection point its own factory instance.
     */
    @Dependent
    public static class Factory implements LoggedInObjectFactory<GetCipheringDataMessageHandler> {
        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            // Declares the two types that build reads back from preRequiredTypes.
            return Set.of(ClientStoragePool.class, ConnectionFactory.class);
        }

        @Override
        public GetCipheringDataMessageHandler build(PreRequiredTypes preRequiredTypes) {
            // Arguments follow the constructor's order, storage pool first and connection factory
            // second.
            return new GetCipheringDataMessageHandler(
                    preRequiredTypes.getRequiredType(ClientStoragePool.class),
                    preRequiredTypes.getRequiredType(ConnectionFactory.class)
            );
        }
    }
}
