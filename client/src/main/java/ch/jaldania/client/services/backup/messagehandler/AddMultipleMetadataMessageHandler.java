/*
 * Handles a friend's batch of metadata to store. It looks up that friend's storage, reports the
 * received byte count, makes sure the storage directory exists, checks the storage limit, persists
 * the entries and answers with one response listing all ids of the batch. Every exit path sends
 * exactly one response, carrying Success, StorageLimitReached or UnknownFailure. The nested
 * factory builds the handler once its four pre-required services exist and passes in the injected
 * notification service.
 */
package ch.jaldania.client.services.backup.messagehandler;

import ch.jaldania.client.services.application.NotificationService;
import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.connectors.client.details.AbstractMessageHandler;
import ch.jaldania.client.services.connectors.client.details.MessageSerializer;
import ch.jaldania.client.services.db.ClientStorage;
import ch.jaldania.client.services.db.ClientStoragePool;
import ch.jaldania.client.services.messages.AddMultipleMetadataMessage;
import ch.jaldania.client.services.messages.AddMultipleMetadataResponseMessage;
import ch.jaldania.client.services.messages.StoreResponse;
import ch.jaldania.client.services.remote.receiving.PreAddMessageHandler;
import ch.jaldania.client.services.remote.receiving.ReceiveEventService;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.common.clients.db.entities.Metadata;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class AddMultipleMetadataMessageHandler extends AbstractMessageHandler<AddMultipleMetadataMessage> {

    private final ClientStoragePool clientStoragePool;
    private final ReceiveEventService receiveEventService;
    private final PreAddMessageHandler preAddMessage;
    private final ConnectionFactory connectionFactory;
    private final NotificationService notificationService;

    public AddMultipleMetadataMessageHandler(ClientStoragePool clientStoragePool, ReceiveEventService receiveEventService, PreAddMessageHandler preAddMessage, ConnectionFactory connectionFactory, NotificationService notificationService) {
        super(AddMultipleMetadataMessage.class);
        this.clientStoragePool = clientStoragePool;
        this.receiveEventService = receiveEventService;
        this.preAddMessage = preAddMessage;
        this.connectionFactory = connectionFactory;
        this.notificationService = notificationService;
    }

    @Override
    public void handleReceive(MessageSerializer.ReceivedMessageAndSender<AddMultipleMetadataMessage> messageAndSender) {
        ClientStorage storage = clientStoragePool.getInstanceFor(messageAndSender.sender());
        List<Metadata> metadata = messageAndSender.message().getMetadata();
        // Collected up front so every response, failures included, names all ids of the batch.
        ArrayList<UUID> metadataIds = metadata.stream().map(Metadata::getId).collect(Collectors.toCollection(ArrayList::new));

        // Sums the data array lengths; for example, two entries of 10 and 30 bytes report 40. This
        // runs before any check, so rejected batches are counted too.
        receiveEventService.receivedBackupDataFromFriend(messageAndSender.sender(), metadata.stream().mapToLong(m -> m.getData().length).sum());

        // When the directory cannot be ensured, the friend gets UnknownFailure and nothing is
        // persisted; the error is shown through the notification service.
        if (!storage.ensureDirectoryAvailable(notificationService::showErrorNotification, messageAndSender.sender().mail())) {
            connectionFactory.submitSend(new AddMultipleMetadataResponseMessage(metadataIds, new StoreResponse.UnknownFailure()), messageAndSender.sender());
            return;
        }

        try {
            // Checked once for the whole batch, against the storage size from before this batch is
            // written.
            preAddMessage.assertStorageLimitNotExceeded(messageAndSender.sender(), storage.getSizeBytes());
            // Entries are persisted one at a time in list order; a RuntimeException on one stops
            // the remaining ones, and the friend receives UnknownFailure for the whole id list.
            metadata.forEach(storage::persistOrReplaceMetadata);
        } catch (StoreResponse.StorageLimitReachedException e) {
            connectionFactory.submitSend(new AddMultipleMetadataResponseMessage(metadataIds, new StoreResponse.StorageLimitReached()), messageAndSender.sender());
            return;
        } catch (RuntimeException e) {
            logger.error("An unknown error occurred while receiving a message and will be returned to the friend", e);
            connectionFactory.submitSend(new AddMultipleMetadataResponseMessage(metadataIds, new StoreResponse.UnknownFailure()), messageAndSender.sender());
            return;
        }

        // Reached only when every entry was persisted without an exception.
        connectionFactory.submitSend(new AddMultipleMetadataResponseMessage(metadataIds, new StoreResponse.Success()), messageAndSender.sender());
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<AddMultipleMetadataMessageHandler> {
        private final NotificationService notificationService;

        @Inject
        public Factory(NotificationService notificationService) {
            this.notificationService = notificationService;
        }

        /**
         * The set and the lookups in build name the same four types; notificationService is the
         * one dependency that comes through injection instead.
         */
        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            return Set.of(ClientStoragePool.class, ReceiveEventService.class, PreAddMessageHandler.class, ConnectionFactory.class);
        }

        @Override
        public AddMultipleMetadataMessageHandler build(PreRequiredTypes preRequiredTypes) {
            return new AddMultipleMetadataMessageHandler(
                    preRequiredTypes.getRequiredType(ClientStoragePool.class),
                    preRequiredTypes.getRequiredType(ReceiveEventService.class),
                    preRequiredTypes.getRequiredType(PreAddMessageHandler.class),
                    preRequiredTypes.getRequiredType(ConnectionFactory.class),
                    notificationService);
        }
    }
}
