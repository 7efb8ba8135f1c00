/*
 * Handles a peer's signed request to delete data blocks and metadata from the storage kept for
 * that sender. It replies with a response that echoes the request's metadata ids and data hashes,
 * marked Success or UnknownFailure. After each successful delete it schedules a recalculation of
 * that sender's used disk space on a private scheduler, cancelling any recalculation still waiting
 * for the same sender, so a burst of deletes leads to one recalculation. The waiting tasks are
 * tracked in a map keyed by sender, and logout shuts the scheduler down. A nested Factory builds
 * the handler from the storage pool and connection factory.
 */
package ch.jaldania.client.services.backup.messagehandler;

import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.connectors.client.details.AbstractMessageHandler;
import ch.jaldania.client.services.connectors.client.details.MessageSerializer;
import ch.jaldania.client.services.db.ClientStorage;
import ch.jaldania.client.services.db.ClientStoragePool;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;
import ch.jaldania.client.services.messages.DeleteMetadataAndDataMessage;
import ch.jaldania.client.services.messages.DeleteMetadataAndDataResponseMessage;
import ch.jaldania.client.services.messages.StoreResponse;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.common.models.user.UserInfo;

import jakarta.enterprise.context.Dependent;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DeleteMetadataAndDataMessageHandler extends AbstractMessageHandler<DeleteMetadataAndDataMessage> implements LoggedInInjector.OnLogout {
    private final ClientStoragePool clientStoragePool;
    private final ConnectionFactory connectionFactory;

    /**
     * Every sender's recalculations share this one scheduler, and onLogout shuts it down.
     */
    private final ScheduledExecutorService scheduler = ThreadPoolHelper.newScheduler("DeleteMetadataAndDataMessageHandler");
    /**
     * Holds the latest scheduled recalculation for each sender, so a newer delete from that sender
     * can cancel it.
     */
    private final ConcurrentHashMap<UserInfo, ScheduledFuture<?>> pendingRecalculations = new ConcurrentHashMap<>();

    public DeleteMetadataAndDataMessageHandler(ClientStoragePool clientStoragePool, ConnectionFactory connectionFactory) {
        super(DeleteMetadataAndDataMessage.class);
        this.clientStoragePool = clientStoragePool;
        this.connectionFactory = connectionFactory;
    }

    @Override
    public void handleReceive(MessageSerializer.ReceivedMessageAndSender<DeleteMetadataAndDataMessage> messageAndSender) {
        // An unsigned request is rejected before any storage is touched, and no response is sent;
        // the exception goes to whoever called handleReceive.
        if (!messageAndSender.hadValidSignature()) {
            throw new IllegalArgumentException("Got a delete message but it was not signed");
        }
        final DeleteMetadataAndDataMessage message = messageAndSender.message();
        ClientStorage clientStorage = clientStoragePool.getInstanceFor(messageAndSender.sender());

        try {
            // Blocks are deleted before metadata. If deleting the blocks throws, the metadata
            // stays in place and the catch below reports failure for the whole request.
            clientStorage.deleteDatablocks(message.getDataHashes());
            clientStorage.deleteMetadata(message.getMetadataIds());

            // Reached only when both deletes returned normally, so a failed request never
            // schedules a recalculation.
            scheduleDelayedRecalculation(messageAndSender.sender());
        } catch (RuntimeException e) {
            logger.error("An unknown error occurred while receiving a message and will be returned to the friend", e);
            connectionFactory.forceSend(new DeleteMetadataAndDataResponseMessage(message.getMetadataIds(), message.getDataHashes(), new StoreResponse.UnknownFailure()), messageAndSender.sender());
            // Without this return the Success response below would also be sent.
            return;
        }

        connectionFactory.forceSend(new DeleteMetadataAndDataResponseMessage(message.getMetadataIds(), message.getDataHashes(), new StoreResponse.Success()), messageAndSender.sender());
    }

    /**
     * Debounces per sender. For example, deletes at t=0s and t=10s first schedule a task for
     * t=30s, then cancel it and schedule one for t=40s, so recalculateUsedDiskSpaceBytes runs
     * once, 30 seconds after the last delete.
     */
    private void scheduleDelayedRecalculation(UserInfo userInfo) {
        ScheduledFuture<?> existingTask = pendingRecalculations.get(userInfo);
        if (existingTask != null) {
            // cancel(false) only stops a task that has not started; a recalculation already
            // running is not interrupted and finishes.
            existingTask.cancel(false);
        }

        // avoid recalculating after every delete when a lot are queued, instead perform after 30s of silence
        ScheduledFuture<?> newTask = scheduler.schedule(() -> {
            //noinspection resource
            ClientStorage clientStorage = clientStoragePool.getInstanceFor(userInfo);
            clientStorage.recalculateUsedDiskSpaceBytes();
        }, 30, TimeUnit.SECONDS);
        // Replaces the entry for this sender so the next delete cancels this task rather than the
        // older one.
        pendingRecalculations.put(userInfo, newTask);
    }

    /**
     * The next login builds a new handler with its own scheduler, so this one is shut down. A
     * recalculation still waiting runs, then the scheduler's thread ends.
     */
    @Override
    public void onLogout() {
        scheduler.shutdown();
    }

    @Override
    public String toString() {
        return "DeleteMetadataAndDataMessageHandler{" +
                "clientStoragePool=" + clientStoragePool +
                ", connectionFactory=" + connectionFactory +
                ", scheduler=" + scheduler +
                ", pendingRecalculations=" + pendingRecalculations +
                '}';
    }

    /**
     * The set names the same two types that build fetches from PreRequiredTypes.
     */
    @Dependent
    public static class Factory implements LoggedInObjectFactory<DeleteMetadataAndDataMessageHandler> {

        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            return Set.of(ClientStoragePool.class, ConnectionFactory.class);
        }

        @Override
        public DeleteMetadataAndDataMessageHandler build(PreRequiredTypes preRequiredTypes) {
            return new DeleteMetadataAndDataMessageHandler(
                    preRequiredTypes.getRequiredType(ClientStoragePool.class),
                    preRequiredTypes.getRequiredType(ConnectionFactory.class)
            );
        }
    }
}
