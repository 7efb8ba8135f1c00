/*
 * Batches metadata-only jobs for one friend into a single AddMultipleMetadataMessage and passes
 * the batch result back to each member. Members are added while the batch waits, and isFull tells
 * the caller when the estimated size passes the limit. run either aborts all members when the
 * shared JobState is canceled or sends the batch. On a successful send every member is marked
 * sent, which starts its own ON_THE_LINE record; on failure every member's response future fails
 * with the same exception.
 */
package ch.jaldania.client.services.backup.transmission.queue;

import ch.jaldania.architecture.ActualValueIsThreadSafe;
import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.helpers.CompletionStageHelper;
import ch.jaldania.client.services.helpers.CrowCompletableFuture;
import ch.jaldania.client.services.messages.AddMultipleMetadataMessage;
import ch.jaldania.common.clients.db.entities.Metadata;
import ch.jaldania.common.models.user.UserInfo;
import ch.jaldania.common.services.Constants;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultipleMetadataTransmissionJob implements DataTransmissionJobExecutable {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    @ActualValueIsThreadSafe
    private final Set<MetadataTransmissionJob> jobs = ConcurrentHashMap.newKeySet();
    private final UserInfo friend;
    private final CrowCompletableFuture<Void> onSent = new CrowCompletableFuture<>();
    private final JobState jobState;

    public MultipleMetadataTransmissionJob(UserInfo friend, JobState jobState) {
        this.friend = friend;
        this.jobState = jobState;

        // Observes every failure of onSent so it gets logged: at debug level for a group cancel,
        // at error level otherwise.
        onSent.exceptionally(throwable -> {
            if (throwable instanceof AbortedDueToOtherFailureException) {
                logger.debug("MultipleMetadataTransmissionJob was canceled due to other failure");
            } else {
                logger.error("MultipleMetadataTransmissionJob failed", throwable);
            }
            return Constants.VOID;
        });
    }

    void add(MetadataTransmissionJob job) {
        jobs.add(job);
    }

    @Override
    public void run(ConnectionFactory connectionFactory) {
        if (jobState.isWholeJobCanceled()) {
            var failure = new AbortedDueToOtherFailureException();
            onSent.completeExceptionally(failure);
            // Each member gets the same abort exception, which the members' own listeners skip
            // when logging.
            jobs.forEach(metadataTransmissionJob -> metadataTransmissionJob.awaitResponse().completeExceptionally(failure));
        } else {
            // The set is read once here to build the message; a member added after this point is
            // not in it.
            ArrayList<Metadata> allMetadata = jobs.stream()
                    .map(MetadataTransmissionJob::getMetadata)
                    .collect(Collectors.toCollection(ArrayList::new));
            CompletionStage<Void> transmission = connectionFactory.sendAsync(new AddMultipleMetadataMessage(allMetadata), friend);
            CompletionStageHelper.delegatePromise(transmission, onSent);
            transmission.whenComplete((@Nullable Void unused, @Nullable Throwable throwable) -> {
                if (throwable == null) {
                    jobs.forEach(MetadataTransmissionJob::markSent);
                } else {
                    jobs.forEach(job -> job.awaitResponse().completeExceptionally(throwable));
                }
            });
        }
    }

    @Override
    public CompletableFuture<Void> onSent() {
        return onSent;
    }

    @Override
    public JobState getJobState() {
        return jobState;
    }

    @Override
    public Set<DataTransmissionJobResponseExpectation> getAllJobs() {
        return new HashSet<>(jobs);
    }

    @Override
    public UserInfo getFriend() {
        return friend;
    }

    /**
     * Estimates the batch as payload length plus 100 per member and compares it strictly with
     * 550,000. Example: three 200,000-byte entries give 600,300, so the batch is full; two give
     * 400,200, so it is not.
     */
    public boolean isFull() {
        int totalApproximateSize = jobs.stream()
                .mapToInt(m -> m.getMetadata().getData().length + 100)
                .sum();
        return totalApproximateSize > 550_000;
    }

    @Override
    public String toString() {
        return "MultipleMetadataTransmissionJob{" +
                "jobs=" + jobs +
                ", friend=" + friend +
                ", onSent=" + onSent +
                '}';
    }
}
