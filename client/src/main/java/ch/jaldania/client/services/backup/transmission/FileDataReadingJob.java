/*
 * Reads one file, encrypts it and sends it to a friend as datablocks followed by a final message
 * that carries the file's metadata. run moves the work onto the given executor. There,
 * createDatablock opens the block stream, transmitAllButOneDatablocks sends every block but the
 * newest and waits until each is sent, and checkErrors stops the job on failures seen so far. The
 * held-back block then goes with the metadata or alone before it, and handleFinalDatablockResult
 * merges all store responses into the job's TransmissionResponse. Progress leaves are updated from
 * the executor thread and from response callbacks, so they are guarded by the object's lock.
 */
package ch.jaldania.client.services.backup.transmission;

import ch.jaldania.architecture.GuardedBy;
import ch.jaldania.architecture.GuardedByLock;
import ch.jaldania.architecture.ImmutableList;
import ch.jaldania.client.services.backup.transmission.queue.AbortedDueToOtherFailureException;
import ch.jaldania.client.services.backup.transmission.queue.JobState;
import ch.jaldania.client.services.backup.transmission.queue.TransmissionQueue;
import ch.jaldania.client.services.backup.transmission.queue.TransmissionResponse;
import ch.jaldania.client.services.encryption.EncryptionService;
import ch.jaldania.client.services.events.progress.EventProgressLeaf;
import ch.jaldania.client.services.events.progress.EventProgressTree;
import ch.jaldania.client.services.helpers.CompletionStageHelper;
import ch.jaldania.client.services.helpers.CrowCompletableFuture;
import ch.jaldania.client.services.messages.StoreResponse;
import ch.jaldania.common.clients.db.entities.Datablock;
import ch.jaldania.common.clients.db.entities.Metadata;
import ch.jaldania.common.models.user.UserInfo;
import ch.jaldania.common.services.Constants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileDataReadingJob {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    // Size of one datablock in bytes
    private static final int BLOCK_SIZE = ch.jaldania.client.services.entities.backup.File.DEFAULT_BLOCK_SIZE;
    /**
     * Becomes the id of the File entity sent in the final message.
     */
    private final UUID id;
    private final File ioFile;
    private final UserInfo friend;
    private final JobState jobState;

    /**
     * One leaf per expected block; successful store responses remove them from the front.
     */
    @GuardedBy(lock = GuardedByLock.THIS)
    private final List<EventProgressLeaf> progressLeaves;

    /**
     * The job-level result handed to callers before the job runs. Its onSent and response are
     * completed by this job, not by the transmission queue.
     */
    private final TransmissionResponse transmissionResponse;

    public FileDataReadingJob(
            final UUID id,
            final File ioFile,
            final UserInfo friend,
            final EventProgressTree parentEventProgressTree,
            final JobState jobState) {
        this.id = id;
        this.ioFile = ioFile;
        this.friend = friend;
        this.jobState = jobState;
        // Leaves are sized from the file length at construction; the File entity later reads the
        // length again.
        this.progressLeaves = createEventProgressLeaves(ioFile.length());
        this.transmissionResponse = TransmissionResponse.newEmpty(jobState);
        for (EventProgressLeaf progressLeaf : progressLeaves) {
            parentEventProgressTree.addChild(progressLeaf);
        }
        // thenRun runs only on normal completion, so leaves are not marked sent when the send
        // fails.
        this.transmissionResponse.onSent().thenRun(this::markAllLeavesSent);
    }

    /**
     * With block size B and a file of 2.5 B, the loop adds two leaves of B and leaves 0.5 B for
     * the last leaf. A file of exactly B or an empty file gets only the final leaf, with B or 0
     * plus the metadata overheads.
     */
    private List<EventProgressLeaf> createEventProgressLeaves(long fileSize) {
        List<EventProgressLeaf> progressLeaves = new ArrayList<>();
        while (fileSize > BLOCK_SIZE) {
            progressLeaves.add(new EventProgressLeaf(BLOCK_SIZE, ioFile.getName(), "FileBlock"));
            fileSize -= BLOCK_SIZE;
        }
        // data left plus size of File metadata plus size of Metadata object
        progressLeaves.add(new EventProgressLeaf(
                fileSize + ch.jaldania.client.services.entities.backup.File.AVERAGE_FILE_METADATA_SIZE + EventProgressLeaf.AVERAGE_METADATA_MESSAGE_OVERHEAD_SIZE, ioFile.getName(), "File"));
        return progressLeaves;
    }

    public void run(
            final TransmissionQueue transmissionQueue,
            final BackupDataFactory backupDataFactory,
            final EncryptionService encryptionService,
            Executor fileTransmissionExecutor) {
        CrowCompletableFuture.runOn(fileTransmissionExecutor, () -> {
            final var dataBlocks = createDatablock(backupDataFactory, encryptionService);
            // A mutable holder the forEach lambda can update; it always holds the newest accepted
            // block.
            final var lastDatablock = new AtomicReference<Optional<Datablock>>(Optional.empty());
            final List<byte[]> hashesOfDatablocks = new ArrayList<>();
            final List<CompletableFuture<StoreResponse>> storeResponses = new ArrayList<>();

            transmitAllButOneDatablocks(transmissionQueue, dataBlocks, lastDatablock, hashesOfDatablocks, storeResponses);

            // Stops without sending metadata when the response is already settled by a failure.
            if (checkErrors(storeResponses)) return;

            // Holds the hashes of all accepted blocks in order, including the held-back last one,
            // plus the strategy id and IV.
            final var file = new ch.jaldania.client.services.entities.backup.File(
                    id,
                    ioFile.getName(),
                    ioFile.lastModified(),
                    ioFile.length(),
                    dataBlocks.encryptionStrategy().getId(),
                    dataBlocks.initializationVector(),
                    new ImmutableList<>(hashesOfDatablocks));

            final var metadata = backupDataFactory.createMetadata(file, encryptionService);

            Optional<Datablock> lastBlock = lastDatablock.get();
            // If the last block and the metadata together may reach the maximum message size, the
            // block is sent alone first and the metadata follows by itself. When no block was
            // read, lastBlock is empty and the metadata goes alone.
            if (lastBlock.map(datablock -> datablock.maybeReachesMaxMessageSize(metadata))
                    .orElse(false)) {
                transmit(transmissionQueue, lastBlock.get(), storeResponses);
                lastBlock = Optional.empty();
            }

            final var transmission = transmitFinalDatablock(transmissionQueue, metadata, lastBlock);
            transmission.onSent().whenComplete((Void v, @Nullable Throwable throwable) -> {
                if (throwable != null) {
                    // AbortedDueToOtherFailureException is not logged here; every other send
                    // failure of the final message is.
                    if (!(throwable instanceof AbortedDueToOtherFailureException)) {
                        logger.error(
                                "Error while sending final datablock for file " + ioFile.getAbsolutePath(), throwable);
                    }
                }
            });

            handleFinalDatablockResult(storeResponses, transmission);
        }).whenComplete((Void v, @Nullable Throwable throwable) -> {
            // A failure thrown inside the task, e.g. a second failed read of the file, fails the
            // whole file, so that nobody waits for its response forever.
            if (throwable != null) {
                transmissionResponse.completeBothExceptionally(
                        throwable instanceof CompletionException ? throwable.getCause() : throwable);
            }
        });
    }

    /**
     * A missing file is backed up as empty data. Any other IOException, including one from the
     * empty fallback, gets exactly one retry with the real file. A second failure is thrown
     * unchecked out of the executor task, which then fails the job's response.
     */
    private BackupDataFactory.CreatedDatablocks createDatablock(
            final BackupDataFactory backupDataFactory, final EncryptionService encryptionService) {
        BackupDataFactory.CreatedDatablocks dataBlocks;
        try {
            try {
                dataBlocks =
                        backupDataFactory.createDatablock(() -> new FileInputStream(ioFile), encryptionService, BLOCK_SIZE);
            } catch (FileNotFoundException e) {
                // a vanished file is sent as empty data
                logger.warn("File is not there (anymore)", e);
                dataBlocks = backupDataFactory.createDatablock(
                        () -> new ByteArrayInputStream(new byte[0]), encryptionService, BLOCK_SIZE);
            }
        } catch (IOException e) {
            logger.warn(
                    "First attempt to read datablocks failed for file " + ioFile.getAbsolutePath()
                            + ", retrying once.",
                    e);
            try {
                dataBlocks =
                        backupDataFactory.createDatablock(() -> new FileInputStream(ioFile), encryptionService, BLOCK_SIZE);
            } catch (IOException e2) {
                throw new RuntimeException(e2);
            }
        }
        return dataBlocks;
    }

    private void transmitAllButOneDatablocks(
            final TransmissionQueue transmissionQueue,
            final BackupDataFactory.CreatedDatablocks dataBlocks,
            final AtomicReference<Optional<Datablock>> lastDatablock,
            final List<byte[]> hashesOfDatablocks,
            final List<CompletableFuture<StoreResponse>> storeResponses) {
        // The stream is always read to the end, even after a failure or cancellation. Skipped
        // blocks are neither hashed nor sent, and reading to the end lets hasNext close the
        // encrypted stream.
        dataBlocks.datablockStream().forEach(datablock -> {
            final boolean anySendFailureSoFar = transmissionResponse.onSent().isCompletedExceptionally();
            // getNow(null) yields null for responses still pending, so only responses that have
            // already arrived are checked.
            final boolean anyResponseFailuresSoFar = storeResponses.stream()
                    .flatMap(cf -> Optional.ofNullable(cf.getNow(null)).stream())
                    .anyMatch(sr -> sr instanceof StoreResponse.Failure);
            if (!anySendFailureSoFar && !anyResponseFailuresSoFar && !jobState.isWholeJobCanceled()) {
                // Blocks b1, b2, b3: b1 is only held, b2 causes b1 to be sent, and b3 causes b2 to
                // be sent. b3 stays held for the final message, and all three hashes are recorded.
                Optional<Datablock> previousDatablock = lastDatablock.getAndSet(Optional.of(datablock));
                hashesOfDatablocks.add(datablock.getHash());
                previousDatablock.ifPresent((Datablock d) -> transmit(transmissionQueue, d, storeResponses));
            }
        });
    }

    private void transmit(
            TransmissionQueue transmissionQueue,
            Datablock datablock,
            List<CompletableFuture<StoreResponse>> storeResponses) {
        TransmissionResponse transmission = transmissionQueue.send(datablock, friend, jobState);
        transmission.onResponseOfType(StoreResponse.StorageLimitReached.class, jobState::markWholeJobCanceled);
        try {
            // The response is recorded before waiting, so checkErrors and the final join see it
            // even if the send fails.
            storeResponses.add(transmission.awaitResponse());
            transmission.awaitResponse().thenAccept(this::markOneLeafReceivedOnSuccess);
            // Blocks the executor thread until this block is sent, so the next block is not read
            // before then.
            transmission.onSent().get();
        } catch (InterruptedException e) {
            // Failing the job's onSent makes transmitAllButOneDatablocks skip all later blocks.
            transmissionResponse.completeBothExceptionally(e);
            return;
        } catch (ExecutionException e) {
            transmissionResponse.completeBothExceptionally(e.getCause());
            return;
        }
    }

    @SuppressWarnings("unchecked")
    private boolean checkErrors(final List<CompletableFuture<StoreResponse>> storeResponses) {
        if (transmissionResponse.onSent().isCompletedExceptionally()) {
            return true;
        }
        final Optional<StoreResponse.Failure> failureSoFar = storeResponses.stream()
                .flatMap(cf -> Optional.ofNullable(cf.getNow(null)).stream())
                .flatMap(StoreResponse::getFailuresOnly)
                .findFirst();
        if (failureSoFar.isPresent()) {
            transmissionResponse
                    .onSent()
                    .complete(Constants.VOID);
            transmissionResponse.awaitResponse().complete(failureSoFar.get());
            return true;
        }
        return false;
    }

    /**
     * With a block present, the block and the metadata travel in one message; otherwise the
     * metadata is sent alone.
     */
    private TransmissionResponse transmitFinalDatablock(
            final TransmissionQueue transmissionQueue, final Metadata metadata, final Optional<Datablock> datablock) {
        TransmissionResponse transmission;
        if (datablock.isPresent()) {
            transmission = transmissionQueue.send(metadata, datablock.get(), friend, jobState);
        } else {
            transmission = transmissionQueue.send(metadata, friend, jobState);
        }
        transmission.onResponseOfType(StoreResponse.StorageLimitReached.class, jobState::markWholeJobCanceled);
        return transmission;
    }

    private void handleFinalDatablockResult(
            final List<CompletableFuture<StoreResponse>> storeResponses, final TransmissionResponse transmission) {
        CompletionStageHelper.delegatePromise(transmission.onSent(), transmissionResponse.onSent());
        transmission.awaitResponse().thenAccept(this::markOneLeafReceivedOnSuccess);
        // addFirst puts the final message's response first in the list given to join; the success
        // branch takes the list's first element as the job's response when no Failure is found.
        storeResponses.addFirst(transmission.awaitResponse());
        CompletionStageHelper.join(storeResponses).whenComplete((receivedStoreResponses, receivedStoreException) -> {
            // If any response future failed, the job's response fails with that error, unwrapped
            // from CompletionException.
            if (receivedStoreException != null) {
                transmissionResponse
                        .awaitResponse()
                        .completeExceptionally(
                                receivedStoreException instanceof CompletionException
                                        ? receivedStoreException.getCause()
                                        : receivedStoreException);
            } else {
                // The first Failure in list order wins, so a failed final message is reported
                // before failed blocks.
                Optional<StoreResponse.Failure> storeFailure = Objects.requireNonNull(receivedStoreResponses).stream()
                        .flatMap(StoreResponse::getFailuresOnly)
                        .findFirst();
                final StoreResponse finalStoreResponse =
                        storeFailure.map(sr -> (StoreResponse) sr).orElseGet(receivedStoreResponses::getFirst);
                transmissionResponse.awaitResponse().complete(finalStoreResponse);
            }
        });
    }

    /**
     * Finishes leaves in creation order, whichever block succeeded; only the number of successes
     * counts. Successes beyond the number of leaves are ignored.
     */
    private synchronized void markOneLeafFinished() {
        if (!progressLeaves.isEmpty()) {
            progressLeaves.removeFirst().markFinished();
        }
    }

    /**
     * Only Success finishes a leaf; Failures and other response kinds leave progress unchanged.
     */
    private void markOneLeafReceivedOnSuccess(final StoreResponse response) {
        if (response instanceof StoreResponse.Success) {
            markOneLeafFinished();
        }
    }

    /**
     * Locked because progressLeaves is guarded by this object's lock.
     */
    private synchronized void markAllLeavesSent() {
        progressLeaves.forEach(EventProgressLeaf::markSent);
    }

    public TransmissionResponse getTransmissionResponse() {
        return transmissionResponse;
    }

    @TestOnly
    public UUID getId() {
        return id;
    }

    public UserInfo getFriend() {
        return friend;
    }

    /**
     * Locked so progressLeaves is read under the same lock that guards its changes.
     */
    @Override
    public synchronized String toString() {
        return "FileDataReadingJob{" + "id="
                + id + ", ioFile="
                + ioFile + ", friend="
                + friend + ", progressLeaves="
                + progressLeaves + ", transmissionResponse="
                + transmissionResponse + '}';
    }
}
