/*
 * Sends one metadata record together with its datablock to one friend in a single
 * AddMetadataAndDataMessage and tracks the reply, acting as both executable and its own sole
 * response expectation. A canceled JobState aborts the job instead of sending. A completed onSent
 * records the pair as ON_THE_LINE. Response handling then records TRANSMITTED or removes the
 * block's cache entry. Unlike the data-only job, a failed onSent is not logged here, and a cache
 * error on success is turned into a failure.
 */
package ch.jaldania.client.services.backup.transmission.queue;

import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.db.LocalItemCache;
import ch.jaldania.client.services.helpers.CompletionStageHelper;
import ch.jaldania.client.services.messages.AddMetadataAndDataMessage;
import ch.jaldania.client.services.messages.StoreResponse;
import ch.jaldania.common.clients.db.entities.Datablock;
import ch.jaldania.common.clients.db.entities.Metadata;
import ch.jaldania.common.clients.db.entities.TransmissionStatus;
import ch.jaldania.common.models.user.UserInfo;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MetadataAndFileDataTransmissionJob implements DataTransmissionJobResponseExpectation, DataTransmissionJobExecutable {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final Metadata metadata;
    private final Datablock datablock;
    private final UserInfo friend;
    private final TransmissionResponse transmissionResponse;
    @Nullable
    private volatile OffsetDateTime sentTime;

    MetadataAndFileDataTransmissionJob(Metadata metadata, Datablock datablock, UserInfo friend, LocalItemCache localItemCache, JobState jobState) {
        this.metadata = metadata;
        this.datablock = datablock;
        this.friend = friend;
        this.transmissionResponse = TransmissionResponse.newEmpty(jobState);

        // thenRun fires only when onSent completes normally; an aborted or failed send leaves the
        // cache untouched, and this class does not observe that exception.
        transmissionResponse.onSent()
                .thenRun(() -> localItemCache.add(metadata, datablock, friend, TransmissionStatus.ON_THE_LINE));
    }

    @Override
    public void run(ConnectionFactory connectionFactory) {
        // Checked at run time, not at construction, so a group canceled while this job waited in
        // the queue is still stopped before sending.
        if (transmissionResponse.jobState().isWholeJobCanceled()) {
            transmissionResponse.completeBothExceptionally(new AbortedDueToOtherFailureException());
        } else {
            CompletionStage<Void> transmission = connectionFactory.sendAsync(new AddMetadataAndDataMessage(metadata, datablock), friend);
            CompletionStageHelper.delegatePromise(transmission, transmissionResponse.onSent());
        }
    }

    @Override
    public CompletableFuture<Void> onSent() {
        return transmissionResponse.onSent();
    }

    @Override
    public Set<DataTransmissionJobResponseExpectation> getAllJobs() {
        return Collections.singleton(this);
    }

    @Override
    public UserInfo getFriend() {
        return friend;
    }

    @Override
    public JobState getJobState() {
        return transmissionResponse.jobState();
    }

    @Override
    public JobKey getJobKey() {
        // Both the metadata id and the datablock hash are set, so this key differs from a
        // data-only or metadata-only key for the same friend.
        return new JobKey(metadata.getId(), datablock.getHash(), friend);
    }

    @Override
    public Duration markResponseReceived(LocalItemCache localItemCache) {
        // If writing TRANSMITTED throws, markRequestFailed removes the block's entry and completes
        // the response with UnknownFailure. The complete(Success) below then has no effect,
        // because a CompletableFuture keeps only its first completion. The duration is still
        // returned.
        try {
            localItemCache.add(metadata, datablock, friend, TransmissionStatus.TRANSMITTED);
        } catch (RuntimeException exception) {
            logger.error("Failed to add the transmitted metadata and datablock to the " + LocalItemCache.class.getSimpleName(),
                    exception);
            markRequestFailed(new StoreResponse.UnknownFailure(), localItemCache);
        }
        awaitResponse().complete(new StoreResponse.Success());
        return currentDuration();
    }

    @Override
    public Duration markRequestFailed(StoreResponse.Failure reason, LocalItemCache localItemCache) {
        // Only the datablock hash is passed to deleteAll; the metadata list is empty.
        localItemCache.deleteAll(List.of(), List.of(datablock.getHash()), friend);
        awaitResponse().complete(reason);
        return currentDuration();
    }

    @Override
    public void markSent() {
        sentTime = OffsetDateTime.now();
    }

    @Override
    public Duration currentDuration() {
        OffsetDateTime sentTime = this.sentTime;
        return sentTime == null ? Duration.ZERO : Duration.between(sentTime, OffsetDateTime.now());
    }

    @Override
    public CompletableFuture<StoreResponse> awaitResponse() {
        return transmissionResponse.awaitResponse();
    }

    public TransmissionResponse getTransmissionResponse() {
        return transmissionResponse;
    }

    @Override
    public String toString() {
        return "MetadataAndFileDataTransmissionJob{" +
                "metadata=" + metadata +
                ", datablock=" + datablock +
                ", friend=" + friend +
                ", transmissionResponse=" + transmissionResponse +
                '}';
    }
}
