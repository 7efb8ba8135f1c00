/*
 * Handles an incoming AddDataMessage. The block's size is reported to ReceiveEventService, and the
 * sender's ClientStorage is taken from the pool. The storage directory is checked, the storage
 * limit is asserted, and the block is persisted. A StoreResponse then goes back through
 * ConnectionFactory. There are four ends, each with its own submitSend followed by a return:
 * Success, StorageLimitReached, UnknownFailure for an unavailable directory, and UnknownFailure
 * for any other runtime error. The nested Factory builds the handler from the logged-in
 * pre-required types and adds the NotificationService it gets by injection.
 */
package ch.jaldania.client.services.backup.messagehandler;

import ch.jaldania.client.services.application.NotificationService;
import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.connectors.client.details.AbstractMessageHandler;
import ch.jaldania.client.services.connectors.client.details.MessageSerializer;
import ch.jaldania.client.services.db.ClientStorage;
import ch.jaldania.client.services.db.ClientStoragePool;
import ch.jaldania.client.services.messages.AddDataMessage;
import ch.jaldania.client.services.messages.AddDataResponseMessage;
import ch.jaldania.client.services.messages.StoreResponse;
import ch.jaldania.client.services.remote.receiving.PreAddMessageHandler;
import ch.jaldania.client.services.remote.receiving.ReceiveEventService;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.common.clients.db.entities.Datablock;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

import java.util.Set;

/**
 * Stores a datablock received from a friend. Every path sends exactly one AddDataResponseMessage,
 * keyed by the block's hash.
 */
public class AddDataMessageHandler extends AbstractMessageHandler<AddDataMessage> {

    private final ClientStoragePool clientStoragePool;
    private final ReceiveEventService receiveEventService;
    /**
     * Refuses a block by throwing StorageLimitReachedException from assertStorageLimitNotExceeded,
     * which handleReceive catches.
     */
    private final PreAddMessageHandler preAddMessage;
    private final ConnectionFactory connectionFactory;
    /**
     * Used only as the error callback given to ensureDirectoryAvailable, together with the
     * sender's mail.
     */
    private final NotificationService notificationService;

    public AddDataMessageHandler(ClientStoragePool clientStoragePool, ReceiveEventService receiveEventService, PreAddMessageHandler preAddMessage, ConnectionFactory connectionFactory, NotificationService notificationService) {
        // Gives the base handler the message class that this handler processes.
        super(AddDataMessage.class);
        this.clientStoragePool = clientStoragePool;
        this.receiveEventService = receiveEventService;
        this.preAddMessage = preAddMessage;
        this.connectionFactory = connectionFactory;
        this.notificationService = notificationService;
    }

    @Override
    public void handleReceive(MessageSerializer.ReceivedMessageAndSender<AddDataMessage> messageAndSender) {
        Datablock data = messageAndSender.message().getData();
        // Counted before any check, so rejected or failed blocks are still reported as received.
        receiveEventService.receivedBackupDataFromFriend(messageAndSender.sender(), data.getData().length);

        // Resolved from the sender, so the directory check, the size passed to the limit check and
        // the write all use this friend's storage.
        ClientStorage clientStorage = clientStoragePool.getInstanceFor(messageAndSender.sender());

        // When the storage directory is unavailable, nothing is stored and the friend gets
        // UnknownFailure.
        if (!clientStorage.ensureDirectoryAvailable(notificationService::showErrorNotification, messageAndSender.sender().mail())) {
            connectionFactory.submitSend(new AddDataResponseMessage(data.getHash(), new StoreResponse.UnknownFailure()), messageAndSender.sender());
            return;
        }

        try {
            // The limit is checked against the storage size before this block is written. If the
            // limit is reached, nothing is persisted.
            preAddMessage.assertStorageLimitNotExceeded(messageAndSender.sender(), clientStorage.getSizeBytes());
            // However this call treats a block that is already stored, a normal return leads to
            // the Success reply below.
            clientStorage.persistDatablockIfNotAlready(data);
        } catch (StoreResponse.StorageLimitReachedException e) {
            // This catch comes before the RuntimeException one, so a limit refusal gets its own
            // StorageLimitReached reply and is not logged as an unknown error.
            connectionFactory.submitSend(new AddDataResponseMessage(data.getHash(), new StoreResponse.StorageLimitReached()), messageAndSender.sender());
            return;
        } catch (RuntimeException e) {
            // Any other runtime error from the limit check or the write is logged with its stack
            // trace and still answered, so the friend is never left without a reply.
            logger.error("An unknown error occurred while receiving a message and will be returned to the friend", e);
            connectionFactory.submitSend(new AddDataResponseMessage(data.getHash(), new StoreResponse.UnknownFailure()), messageAndSender.sender());
            return;
        }

        // Reached only when both the limit check and the write returned normally.
        connectionFactory.submitSend(new AddDataResponseMessage(data.getHash(), new StoreResponse.Success()), messageAndSender.sender());
    }

    /**
     * Dependent scope gives each injection point its own Factory instance.
     */
    @Dependent
    public static class Factory implements LoggedInObjectFactory<AddDataMessageHandler> {
        private final NotificationService notificationService;

        @Inject
        public Factory(NotificationService notificationService) {
            this.notificationService = notificationService;
        }

        /**
         * Every type that build reads from preRequiredTypes must be listed here.
         * NotificationService is injected into the factory instead.
         */
        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            return Set.of(ClientStoragePool.class, ReceiveEventService.class, PreAddMessageHandler.class, ConnectionFactory.class);
        }

        @Override
        public AddDataMessageHandler build(PreRequiredTypes preRequiredTypes) {
            // Arguments follow the constructor's order, and the NotificationService passed last is
            // the factory's injected one.
            return new AddDataMessageHandler(
                    preRequiredTypes.getRequiredType(ClientStoragePool.class),
                    preRequiredTypes.getRequiredType(ReceiveEventService.class),
                    preRequiredTypes.getRequiredType(PreAddMessageHandler.class),
                    preRequiredTypes.getRequiredType(ConnectionFactory.class),
                    notificationService);
        }
    }
}
