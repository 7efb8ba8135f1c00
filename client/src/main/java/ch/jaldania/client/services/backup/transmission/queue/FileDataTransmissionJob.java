/*
 * Sends one datablock without metadata to one friend and tracks the reply, acting both as the
 * queued executable and as its single response expectation. run either aborts when the shared
 * JobState is canceled or sends an AddDataMessage linked to onSent. The constructor's listener on
 * onSent then records the block as ON_THE_LINE in the local cache. A later response call completes
 * awaitResponse and either records TRANSMITTED or removes the block's cache entry.
 */
package ch.jaldania.client.services.backup.transmission.queue;

import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.db.LocalItemCache;
import ch.jaldania.client.services.helpers.CompletionStageHelper;
import ch.jaldania.client.services.messages.AddDataMessage;
import ch.jaldania.client.services.messages.StoreResponse;
import ch.jaldania.common.clients.db.entities.Datablock;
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

class FileDataTransmissionJob implements DataTransmissionJobResponseExpectation, DataTransmissionJobExecutable {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final Datablock datablock;
    private final UserInfo friend;
    private final TransmissionResponse transmissionResponse;
    /**
     * Stays null until markSent runs; volatile so the value set there is seen by readers on other
     * threads.
     */
    @Nullable
    private volatile OffsetDateTime sentTime;

    FileDataTransmissionJob(Datablock datablock, UserInfo friend, LocalItemCache localItemCache, JobState jobState) {
        this.datablock = datablock;
        this.friend = friend;
        this.transmissionResponse = TransmissionResponse.newEmpty(jobState);

        // Registered at construction, before run can complete onSent. A successful send leads to
        // the ON_THE_LINE entry. A failure caused by a canceled group is not logged, and any other
        // failure is.
        transmissionResponse.onSent().whenComplete((@Nullable Void unused, @Nullable Throwable throwable) -> {
            if (throwable == null) {
                localItemCache.add(datablock, friend, TransmissionStatus.ON_THE_LINE);
            } else if (!(throwable instanceof AbortedDueToOtherFailureException)) {
                logger.error(throwable.getMessage(), throwable);
            }
        });
    }

    @Override
    public void run(ConnectionFactory connectionFactory) {
        // Passes AbortedDueToOtherFailureException to completeBothExceptionally instead of
        // sending; the onSent listener above skips that type when logging.
        if (transmissionResponse.jobState().isWholeJobCanceled()) {
            transmissionResponse.completeBothExceptionally(new AbortedDueToOtherFailureException());
        } else {
            CompletionStage<Void> transmission = connectionFactory.sendAsync(new AddDataMessage(datablock), friend);
            // onSent is not completed here directly; it goes with the send stage to
            // delegatePromise, and the ON_THE_LINE listener waits on it.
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
    public JobKey getJobKey() {
        return new JobKey(null, datablock.getHash(), friend);
    }

    @Override
    public Duration markResponseReceived(LocalItemCache localItemCache) {
        // Success reaches waiters before the TRANSMITTED entry is written; the returned duration
        // is zero if markSent was never called.
        awaitResponse().complete(new StoreResponse.Success());
        localItemCache.add(datablock, friend, TransmissionStatus.TRANSMITTED);
        return currentDuration();
    }

    @Override
    public Duration markRequestFailed(StoreResponse.Failure reason, LocalItemCache localItemCache) {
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

    @Override
    public UserInfo getFriend() {
        return friend;
    }

    @Override
    public JobState getJobState() {
        return transmissionResponse.jobState();
    }

    public TransmissionResponse getTransmissionResponse() {
        return transmissionResponse;
    }

    @Override
    public String toString() {
        return "FileDataTransmissionJob{" +
                "datablock=" + datablock +
                ", friend=" + friend +
                ", transmissionResponse=" + transmissionResponse +
                '}';
    }
}
