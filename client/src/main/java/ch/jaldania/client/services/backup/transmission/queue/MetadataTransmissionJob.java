/*
 * Tracks the response for one metadata record sent to one friend. It does not implement the
 * executable contract; MultipleMetadataTransmissionJob sends it as part of a batch and calls
 * markSent after the batch goes out. markSent stamps the send time and completes the private
 * onSent future, which records the metadata as ON_THE_LINE. Response handling later records
 * TRANSMITTED or completes the response with a failure.
 */
package ch.jaldania.client.services.backup.transmission.queue;

import ch.jaldania.client.services.db.LocalItemCache;
import ch.jaldania.client.services.helpers.CrowCompletableFuture;
import ch.jaldania.client.services.messages.StoreResponse;
import ch.jaldania.common.clients.db.entities.Metadata;
import ch.jaldania.common.clients.db.entities.TransmissionStatus;
import ch.jaldania.common.models.user.UserInfo;
import ch.jaldania.common.services.Constants;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MetadataTransmissionJob implements DataTransmissionJobResponseExpectation {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final Metadata metadata;
    private final UserInfo friend;
    private final CrowCompletableFuture<StoreResponse> awaitResponse;
    private final CompletableFuture<Void> onSent = new CrowCompletableFuture<>();
    @Nullable
    private volatile OffsetDateTime sentTime;

    /**
     * @param metadata      The metadata to be stored
     * @param localItemCache The cache to store the metadata in
     * @param friend        The friend the metadata is for
     */
    MetadataTransmissionJob(Metadata metadata, UserInfo friend, LocalItemCache localItemCache) {
        this.metadata = metadata;
        this.friend = friend;
        this.awaitResponse = new CrowCompletableFuture<>();
        // Logs every exceptional completion except AbortedDueToOtherFailureException, which marks
        // a canceled group rather than an error.
        this.awaitResponse.whenComplete((@Nullable StoreResponse response, @Nullable Throwable throwable) -> {
            if (throwable != null && !(throwable instanceof AbortedDueToOtherFailureException)) {
                logger.error("Unknown error while waiting for response for " + getClass().getName(), throwable);
            }
        });

        // Runs once markSent completes onSent; nothing in this class completes onSent
        // exceptionally.
        onSent.thenRun(() -> localItemCache.add(metadata, friend, TransmissionStatus.ON_THE_LINE));
    }

    public Metadata getMetadata() {
        return metadata;
    }

    @Override
    public JobKey getJobKey() {
        // There is no data hash, so the key is the metadata id plus the friend.
        return new JobKey(metadata.getId(), null, friend);
    }

    @Override
    public void markSent() {
        sentTime = OffsetDateTime.now();
        onSent.complete(Constants.VOID);
    }

    @Override
    public Duration currentDuration() {
        OffsetDateTime sentTime = this.sentTime;
        return sentTime == null ? Duration.ZERO : Duration.between(sentTime, OffsetDateTime.now());
    }

    @Override
    public UserInfo getFriend() {
        return friend;
    }

    @Override
    public Duration markResponseReceived(LocalItemCache localItemCache) {
        // A cache failure becomes UnknownFailure through markRequestFailed; the later
        // complete(Success) then does nothing, since the future already holds that failure.
        try {
            localItemCache.add(metadata, friend, TransmissionStatus.TRANSMITTED);
        } catch (RuntimeException exception) {
            logger.error("Failed to add the transmitted metadata to the " + LocalItemCache.class.getSimpleName(),
                    exception);
            markRequestFailed(new StoreResponse.UnknownFailure(), localItemCache);
        }
        awaitResponse.complete(new StoreResponse.Success());
        return currentDuration();
    }

    @Override
    public Duration markRequestFailed(StoreResponse.Failure reason, LocalItemCache localItemCache) {
        // Unlike the jobs that carry a datablock, nothing is removed from the local cache here, so
        // the ON_THE_LINE entry stays as written.
        awaitResponse().complete(reason);
        return currentDuration();
    }

    @Override
    public CompletableFuture<StoreResponse> awaitResponse() {
        return awaitResponse;
    }

    @Override
    public String toString() {
        return "MetadataTransmissionJob{" +
                "metadata=" + metadata +
                ", friend=" + friend +
                ", awaitResponse=" + awaitResponse +
                '}';
    }
}
