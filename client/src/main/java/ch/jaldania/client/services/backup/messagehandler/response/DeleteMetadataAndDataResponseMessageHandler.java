/*
 * Handles a peer's reply to a request to delete metadata and data blocks.
 * DeleteMetadataAndDataMessageHandler builds that reply with the same metadata ids and data hashes
 * as the request. On Success the ids and hashes are marked as deleted in the TransmissionQueue for
 * that sender, and the BackupService is then told that backups changed. A Failure is only logged,
 * so the queue and the backup state stay as they were.
 */
package ch.jaldania.client.services.backup.messagehandler.response;

import ch.jaldania.client.services.backup.BackupService;
import ch.jaldania.client.services.backup.transmission.queue.TransmissionQueue;
import ch.jaldania.client.services.connectors.client.details.AbstractMessageHandler;
import ch.jaldania.client.services.connectors.client.details.MessageSerializer;
import ch.jaldania.client.services.db.LocalItemCache;
import ch.jaldania.client.services.messages.DeleteMetadataAndDataResponseMessage;
import ch.jaldania.client.services.messages.StoreResponse;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;

import jakarta.enterprise.context.Dependent;

import java.util.Set;

public class DeleteMetadataAndDataResponseMessageHandler extends AbstractMessageHandler<DeleteMetadataAndDataResponseMessage> {

    private final TransmissionQueue transmissionQueue;
    private final LocalItemCache localItemCache;
    private final BackupService backupService;

    public DeleteMetadataAndDataResponseMessageHandler(TransmissionQueue transmissionQueue, LocalItemCache localItemCache, BackupService backupService) {
        super(DeleteMetadataAndDataResponseMessage.class);
        this.transmissionQueue = transmissionQueue;
        this.localItemCache = localItemCache;
        this.backupService = backupService;
    }

    @Override
    public void handleReceive(MessageSerializer.ReceivedMessageAndSender<DeleteMetadataAndDataResponseMessage> messageAndSender) {
        DeleteMetadataAndDataResponseMessage message = messageAndSender.message();

        StoreResponse response = message.getResponse();
        if (response instanceof StoreResponse.Success) {
            // The queue is updated before the notification below, so anything reacting to the
            // change sees the deletion already recorded.
            transmissionQueue.markDeletedSuccessfully(message.getMetadataIds(), message.getDataHashes(), messageAndSender.sender());

            // The local item cache is handed to the notification along with the event.
            backupService.notifyBackupsChanged(localItemCache);
        } else if (response instanceof StoreResponse.Failure) {
            logger.error("Could not delete data and metadata at " + messageAndSender.sender() + ": " + response);
        } else {
            // A null or unknown response type throws, and nothing is marked or logged.
            throw new IllegalStateException();
        }
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<DeleteMetadataAndDataResponseMessageHandler> {

        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            // Names the three types that build fetches, in the order the constructor takes them.
            return Set.of(TransmissionQueue.class, LocalItemCache.class, BackupService.class);
        }

        @Override
        public DeleteMetadataAndDataResponseMessageHandler build(PreRequiredTypes preRequiredTypes) {
            return new DeleteMetadataAndDataResponseMessageHandler(
                    preRequiredTypes.getRequiredType(TransmissionQueue.class),
                    preRequiredTypes.getRequiredType(LocalItemCache.class),
                    preRequiredTypes.getRequiredType(BackupService.class)
            );
        }
    }
}
