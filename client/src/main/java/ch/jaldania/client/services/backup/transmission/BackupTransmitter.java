/*
 * Sends backup data to a friend through two paths. File contents go to a FileDataReadingQueue,
 * which starts reading a file only when the friend's transmission queue has room. Entity metadata
 * is encrypted and put straight on the TransmissionQueue. In both paths a StorageLimitReached
 * response cancels the whole job through the shared JobState.
 */
package ch.jaldania.client.services.backup.transmission;

import ch.jaldania.client.services.backup.transmission.queue.JobState;
import ch.jaldania.client.services.backup.transmission.queue.TransmissionQueue;
import ch.jaldania.client.services.backup.transmission.queue.TransmissionResponse;
import ch.jaldania.client.services.encryption.EncryptionService;
import ch.jaldania.client.services.entities.backup.AbstractBackupEntity;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.messages.StoreResponse;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.common.models.user.UserInfo;

public class BackupTransmitter {
    /**
     * Extra queued transmissions allowed per friend beyond TransmissionQueue.MAX_CONCURRENT_JOBS
     * before new file reads are held back.
     */
    private static final int MAX_QUEUED_JOBS_MARGIN = 2;
    private final BackupDataFactory backupDataFactory;
    private final EncryptionService encryptionService;
    private final TransmissionQueue transmissionQueue;
    private final FileDataReadingQueue fileDataReadingJobs;

    /**
     * Gets the encryption service and transmission queue from the logged-in injector, then
     * delegates to the main constructor.
     */
    public BackupTransmitter(
            final BackupDataFactory backupDataFactory,
            final ShutdownService shutdownService,
            final LoggedInInjector injector) {
        this(
                backupDataFactory,
                shutdownService,
                injector.getInstance(EncryptionService.class),
                injector.getInstance(TransmissionQueue.class));
    }

    public BackupTransmitter(
            final BackupDataFactory backupDataFactory,
            final ShutdownService shutdownService,
            final EncryptionService encryptionService,
            final TransmissionQueue transmissionQueue) {
        this.backupDataFactory = backupDataFactory;
        this.encryptionService = encryptionService;
        this.transmissionQueue = transmissionQueue;
        // The jobs that run at once plus a margin are passed as maxQueuedJobs: a new file read
        // starts only while fewer transmissions than this are queued for the friend.
        this.fileDataReadingJobs = new FileDataReadingQueue(
                TransmissionQueue.MAX_CONCURRENT_JOBS + MAX_QUEUED_JOBS_MARGIN,
                transmissionQueue,
                backupDataFactory,
                encryptionService,
                shutdownService);
    }

    /**
     * Returns the job's response at once; the file may be read only later, once the friend's queue
     * is short enough.
     */
    public TransmissionResponse sendFile(FileDataReadingJob fileJob) {
        fileDataReadingJobs.add(fileJob);
        return fileJob.getTransmissionResponse();
    }

    /**
     * Encrypts and sends the entity as one message. Marking the whole job canceled on
     * StorageLimitReached also makes file jobs sharing this JobState skip their remaining blocks.
     */
    public TransmissionResponse sendMetadata(AbstractBackupEntity entity, UserInfo friend, JobState jobState) {
        final var transmission =
                transmissionQueue.send(backupDataFactory.createMetadata(entity, encryptionService), friend, jobState);
        transmission.onResponseOfType(StoreResponse.StorageLimitReached.class, jobState::markWholeJobCanceled);
        return transmission;
    }
}
