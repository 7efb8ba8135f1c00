/*
 * Handles an AddMetadataAndDataMessage, which carries one Datablock and one Metadata together.
 * Their combined size is reported first, then the sender's ClientStorage is resolved and its
 * directory checked. The storage limit is asserted once, and the block and the metadata are
 * persisted in that order. Each outcome sends one AddMetadataAndDataResponseMessage with Success,
 * StorageLimitReached or UnknownFailure and returns at once. The flow matches
 * AddDataMessageHandler, apart from the extra metadata write and the metadata id in every reply.
 * The nested Factory combines the pre-required types with an injected NotificationService.
 */
package ch.jaldania.client.services.backup.messagehandler;

import ch.jaldania.client.services.application.NotificationService;
import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.connectors.client.details.AbstractMessageHandler;
import ch.jaldania.client.services.connectors.client.details.MessageSerializer;
import ch.jaldania.client.services.db.ClientStorage;
import ch.jaldania.client.services.db.ClientStoragePool;
import ch.jaldania.client.services.messages.AddMetadataAndDataMessage;
import ch.jaldania.client.services.messages.AddMetadataAndDataResponseMessage;
import ch.jaldania.client.services.messages.StoreResponse;
import ch.jaldania.client.services.remote.receiving.PreAddMessageHandler;
import ch.jaldania.client.services.remote.receiving.ReceiveEventService;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.common.clients.db.entities.Datablock;
import ch.jaldania.common.clients.db.entities.Metadata;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

import java.util.Set;

/**
 * Stores a datablock and its metadata from one message. Every path sends exactly one response
 * naming both the metadata id and the block hash.
 */
public class AddMetadataAndDataMessageHandler extends AbstractMessageHandler<AddMetadataAndDataMessage> {

    private final ClientStoragePool clientStoragePool;
    private final ReceiveEventService receiveEventService;
    /**
     * Its assertStorageLimitNotExceeded refuses a message by throwing
     * StorageLimitReachedException.
     */
    private final PreAddMessageHandler preAddMessage;
    private final ConnectionFactory connectionFactory;
    /**
     * Only passed as the error callback to ensureDirectoryAvailable.
     */
    private final NotificationService notificationService;

    public AddMetadataAndDataMessageHandler(ClientStoragePool clientStoragePool, ReceiveEventService receiveEventService, PreAddMessageHandler preAddMessage, ConnectionFactory connectionFactory, NotificationService notificationService) {
        // Passes AddMetadataAndDataMessage.class to the base handler as the type it accepts.
        super(AddMetadataAndDataMessage.class);
        this.clientStoragePool = clientStoragePool;
        this.receiveEventService = receiveEventService;
        this.preAddMessage = preAddMessage;
        this.connectionFactory = connectionFactory;
        this.notificationService = notificationService;
    }

    @Override
    public void handleReceive(MessageSerializer.ReceivedMessageAndSender<AddMetadataAndDataMessage> messageAndSender) {
        Datablock data = messageAndSender.message().getData();
        // Both parts are read at the start, because every reply, failures included, needs the
        // metadata id and the block hash.
        Metadata metadata = messageAndSender.message().getMetadata();
        // The reported size is block bytes plus metadata bytes. It is counted before any check, so
        // rejected messages count too.
        receiveEventService.receivedBackupDataFromFriend(messageAndSender.sender(), data.getData().length + metadata.getData().length);

        // This single storage serves the directory check, the size given to the limit check and
        // both writes.
        ClientStorage clientStorage = clientStoragePool.getInstanceFor(messageAndSender.sender());

        // Without an available directory, neither part is stored and the reply is UnknownFailure.
        if (!clientStorage.ensureDirectoryAvailable(notificationService::showErrorNotification, messageAndSender.sender().mail())) {
            connectionFactory.submitSend(new AddMetadataAndDataResponseMessage(metadata.getId(), data.getHash(), new StoreResponse.UnknownFailure()), messageAndSender.sender());
            // Returns before the limit check, so an unavailable directory is never answered as
            // StorageLimitReached.
            return;
        }

        try {
            // Runs before either write, so a reached limit stores neither part.
            preAddMessage.assertStorageLimitNotExceeded(messageAndSender.sender(), clientStorage.getSizeBytes());
            // The datablock is written before the metadata. If the metadata write throws, the
            // block already written stays, and the reply is UnknownFailure.
            clientStorage.persistDatablockIfNotAlready(data);
            // Runs only if the block write returned normally. A throw from either write is
            // answered by one of the catches below.
            clientStorage.persistOrReplaceMetadata(metadata);
        } catch (StoreResponse.StorageLimitReachedException e) {
            // Placed before the RuntimeException catch, so a limit refusal is answered as
            // StorageLimitReached and is not logged as an error.
            connectionFactory.submitSend(new AddMetadataAndDataResponseMessage(metadata.getId(), data.getHash(), new StoreResponse.StorageLimitReached()), messageAndSender.sender());
            return;
        } catch (RuntimeException e) {
            // Logs the error with its stack trace but still replies, so any unexpected runtime
            // error becomes an UnknownFailure for the friend rather than no answer.
            logger.error("An unknown error occurred while receiving a message and will be returned to the friend", e);
            connectionFactory.submitSend(new AddMetadataAndDataResponseMessage(metadata.getId(), data.getHash(), new StoreResponse.UnknownFailure()), messageAndSender.sender());
            return;
        }

        // Sent only after the limit check and both writes finished without an exception.
        connectionFactory.submitSend(new AddMetadataAndDataResponseMessage(metadata.getId(), data.getHash(), new StoreResponse.Success()), messageAndSender.sender());
    }

    /**
     * With Dependent scope, each injection point gets its own Factory instance.
     */
    @Dependent
    public static class Factory implements LoggedInObjectFactory<AddMetadataAndDataMessageHandler> {
        private final NotificationService notificationService;

        @Inject
        public Factory(NotificationService notificationService) {
            this.notificationService = notificationService;
        }

        /**
         * Must list every type that build reads from preRequiredTypes; NotificationService comes
         * from injection.
         */
        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            return Set.of(ClientStoragePool.class, ReceiveEventService.class, PreAddMessageHandler.class, ConnectionFactory.class);
        }

        @Override
        public AddMetadataAndDataMessageHandler build(PreRequiredTypes preRequiredTypes) {
            // Each getRequiredType call asks for one of the types listed in getPreRequiredTypes.
            // The order follows the constructor, with the injected NotificationService last.
            return new AddMetadataAndDataMessageHandler(
                    preRequiredTypes.getRequiredType(ClientStoragePool.class),
                    preRequiredTypes.getRequiredType(ReceiveEventService.class),
                    preRequiredTypes.getRequiredType(PreAddMessageHandler.class),
                    preRequiredTypes.getRequiredType(ConnectionFactory.class),
                    notificationService);
        }
    }
}
