/*
 * Tests FileDataReadingJob and FileDataReadingQueue with a TransmissionQueue subclass that sends
 * nothing. The BackupDataFactory is either stubbed to return fixed datablocks or made to record
 * what it read and then fail. The first test drives a job by completing its TransmissionResponse
 * futures by hand and counts RECEIVED leaves in the progress tree. The second expects a failed
 * read to fail the job's response. The third expects the queue to start a job for a friend whose
 * transmission queue has room before an older job for a friend whose queue is full. Jobs run with
 * Runnable::run, so in the first two tests everything happens on the test thread.
 */
package ch.jaldania.client.services.backup.transmission;

import ch.jaldania.client.services.backup.transmission.queue.JobState;
import ch.jaldania.client.services.backup.transmission.queue.TransmissionQueue;
import ch.jaldania.client.services.backup.transmission.queue.TransmissionResponse;
import ch.jaldania.client.services.encryption.EncryptionService;
import ch.jaldania.client.services.encryption.strategy.EncryptionStrategy;
import ch.jaldania.client.services.entities.backup.AbstractBackupEntity;
import ch.jaldania.client.services.events.progress.EventProgressTree;
import ch.jaldania.client.services.events.progress.ProgressState;
import ch.jaldania.client.services.helpers.IoSupplier;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.messages.StoreResponse;
import ch.jaldania.common.clients.db.entities.Datablock;
import ch.jaldania.common.clients.db.entities.Metadata;
import ch.jaldania.common.models.user.UserInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * FileDataReadingJob and FileDataReadingQueue against a transmission queue that answers as the test says.
 */
class FileDataReadingTest {
    /**
     * The two friends have distinct ids, because the third test keys queue sizes by id.
     */
    private static final UserInfo FRIEND_A = new UserInfo(1, "a@reading.test");
    private static final UserInfo FRIEND_B = new UserInfo(2, "b@reading.test");

    @TempDir
    Path tempDir;

    @Test
    void twoBlockFileFinishesOneLeafPerStoredBlockAndReportsTheFinalResponse() throws Exception {
        final File file = tempDir.resolve("two-blocks").toFile();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // setLength gives the file its size without writing any data; the contents are never
            // read, since the factory below ignores them.
            raf.setLength(1_500_000); // two progress leaves
        }
        final JobState jobState = new JobState();
        // Every plain block send returns this one response, and the metadata send returns
        // finalResponse; both share the same job state.
        final TransmissionResponse blockResponse = TransmissionResponse.newEmpty(jobState);
        // Completing onSent up front lets the job go past the first block without waiting for a
        // send.
        blockResponse.onSent().complete(null);
        final TransmissionResponse finalResponse = TransmissionResponse.newEmpty(jobState);
        final TransmissionQueue queue = new FakeTransmissionQueue(Map.of()) {
            @Override
            public TransmissionResponse send(Datablock datablock, UserInfo friend, JobState jobState) {
                return blockResponse;
            }

            @Override
            public TransmissionResponse send(Metadata metadata, Datablock datablock, UserInfo friend, JobState jobState) {
                return finalResponse;
            }
        };
        final BackupDataFactory factory = new BackupDataFactory() {
            @Override
            public CreatedDatablocks createDatablock(IoSupplier<InputStream> data, EncryptionService encryptionService, int blockSize) {
                // The stub ignores the file and always yields the same two one-byte datablocks.
                return new CreatedDatablocks(EncryptionStrategy.getBest(), new byte[16],
                        Stream.of(new Datablock(new byte[]{1}, new byte[]{1}), new Datablock(new byte[]{2}, new byte[]{2})));
            }

            @Override
            public Metadata createMetadata(AbstractBackupEntity entity, EncryptionService encryptionService) {
                // The metadata carries the entity's id, so it belongs to the file the job reads.
                return new Metadata(entity.getId(), new byte[8]);
            }
        };
        final EventProgressTree tree = new EventProgressTree("test");
        final FileDataReadingJob job = new FileDataReadingJob(UUID.randomUUID(), file, FRIEND_A, tree, jobState);

        // Runnable::run is passed where an executor fits, so follow-up work runs at once on the
        // thread that completes a future, before the next assertion.
        job.run(queue, factory, null, Runnable::run);
        assertEquals(0, tree.getNumberOfNodes(ProgressState.RECEIVED), "the first block is sent but not stored yet");
        // Only a stored answer moves a leaf to RECEIVED; being sent, as checked just above, is not
        // enough.
        blockResponse.awaitResponse().complete(new StoreResponse.Success());
        assertEquals(1, tree.getNumberOfNodes(ProgressState.RECEIVED), "the final block is not stored yet");

        final StoreResponse finalStored = new StoreResponse.Success();
        // The final block is sent and answered only now, which completes the second leaf.
        finalResponse.onSent().complete(null);
        finalResponse.awaitResponse().complete(finalStored);
        assertEquals(2, tree.getNumberOfNodes(ProgressState.RECEIVED));
        // assertSame expects the job's own response to deliver exactly the StoreResponse of the
        // final block.
        assertSame(finalStored, job.getTransmissionResponse().awaitResponse().get(5, TimeUnit.SECONDS));
    }

    @Test
    void fileThatCannotBeReadFailsItsResponse() throws Exception {
        final JobState jobState = new JobState();
        final FileDataReadingJob job = new FileDataReadingJob(
                UUID.randomUUID(), fileWith("unreadable"), FRIEND_A, new EventProgressTree("test"), jobState);

        // RecordingFailingFactory reads the file and then throws IOException, so the job fails
        // before anything is handed to the queue.
        job.run(new FakeTransmissionQueue(Map.of()), new RecordingFailingFactory(new LinkedBlockingQueue<>()), null, Runnable::run);

        final ExecutionException failure = assertThrows(ExecutionException.class,
                () -> job.getTransmissionResponse().awaitResponse().get(5, TimeUnit.SECONDS));
        // The ExecutionException wraps the failure the response completed with, and that failure
        // wraps the IOException, so the test expects exactly one layer in between.
        assertInstanceOf(IOException.class, failure.getCause().getCause());
    }

    @Test
    void aFriendWithRoomStartsItsOwnJobNotTheOlderJobOfAFullFriend() throws Exception {
        final ShutdownService shutdownService = new ShutdownService();
        final BlockingQueue<String> startedFiles = new LinkedBlockingQueue<>();
        // B's queue size equals the 7 passed to FileDataReadingQueue, while A's is 0.
        final FakeTransmissionQueue transmissionQueue = new FakeTransmissionQueue(Map.of(FRIEND_A.id(), 0, FRIEND_B.id(), 7));
        final FileDataReadingQueue readingQueue = new FileDataReadingQueue(
                7, transmissionQueue, new RecordingFailingFactory(startedFiles), null, shutdownService);
        try {
            // B's job is added first, so it is the older one.
            readingQueue.add(new FileDataReadingJob(
                    UUID.randomUUID(), fileWith("B"), FRIEND_B, new EventProgressTree("b"), new JobState()));
            readingQueue.add(new FileDataReadingJob(
                    UUID.randomUUID(), fileWith("A"), FRIEND_A, new EventProgressTree("a"), new JobState()));

            // The factory records file contents, so "A" coming out first means A's job started
            // first; poll returns null after 5 s, which fails the assertion.
            assertEquals("A", startedFiles.poll(5, TimeUnit.SECONDS));
        } finally {
            // The shutdown is in finally, so the queue's service is shut down even when the
            // assertion fails.
            shutdownService.shutdownInTests();
        }
    }

    private File fileWith(String content) throws IOException {
        // Each file is named after its content and holds that content, so what the factory records
        // identifies the file.
        return Files.writeString(tempDir.resolve(content), content).toFile();
    }

    /**
     * Queue sizes by friend id come from the test. Nothing reaches a friend.
     */
    private static class FakeTransmissionQueue extends TransmissionQueue {
        private final Map<Long, Integer> queueSizes;

        FakeTransmissionQueue(Map<Long, Integer> queueSizes) {
            super(null, null, new ShutdownService());
            this.queueSizes = queueSizes;
        }

        @Override
        public int getQueueSize(UserInfo friend) {
            // A friend missing from the map counts as having an empty queue.
            return queueSizes.getOrDefault(friend.id(), 0);
        }
    }

    /**
     * Notes the content of each file it is asked to read, then fails the read.
     */
    private static class RecordingFailingFactory extends BackupDataFactory {
        private final BlockingQueue<String> readFiles;

        RecordingFailingFactory(BlockingQueue<String> readFiles) {
            this.readFiles = readFiles;
        }

        @Override
        public CreatedDatablocks createDatablock(IoSupplier<InputStream> data, EncryptionService encryptionService, int blockSize)
                throws IOException {
            // The stream from the supplier is closed before the throw; the failure comes from the
            // throw below, not from the file, which reads normally.
            try (InputStream in = data.get()) {
                readFiles.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            throw new IOException("cannot read");
        }
    }
}
