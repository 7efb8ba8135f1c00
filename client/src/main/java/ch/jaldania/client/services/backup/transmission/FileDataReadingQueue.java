/*
 * Holds file jobs waiting to be read and starts them once the friend's transmission queue is short
 * enough. A job is started from add and also each time the TransmissionQueue reports that a
 * friend's queue shrank, at most one job per call. Started jobs run on a fixed pool of four
 * threads, which is shut down with the application; after that no new job starts.
 */
package ch.jaldania.client.services.backup.transmission;

import ch.jaldania.architecture.ActualValueIsThreadSafe;
import ch.jaldania.client.services.backup.transmission.queue.TransmissionQueue;
import ch.jaldania.client.services.encryption.EncryptionService;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.common.models.user.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.Nullable;

public class FileDataReadingQueue {
    /**
     * Per-friend limit: a job starts only while the friend's queue size is below this.
     */
    private final int maxQueuedJobs;
    private final TransmissionQueue transmissionQueue;

    @ActualValueIsThreadSafe
    private final List<FileDataReadingJob> jobs = Collections.synchronizedList(new ArrayList<>());

    private final BackupDataFactory backupDataFactory;
    private final EncryptionService encryptionService;

    private final ExecutorService fileTransmissionExecutor;

    public FileDataReadingQueue(
            final int maxQueuedJobs,
            final TransmissionQueue transmissionQueue,
            final BackupDataFactory backupDataFactory,
            final EncryptionService encryptionService,
            final ShutdownService shutdownService) {
        this.maxQueuedJobs = maxQueuedJobs;
        this.transmissionQueue = transmissionQueue;
        this.backupDataFactory = backupDataFactory;
        this.encryptionService = encryptionService;
        // At most four file jobs run at once across all friends, since each job blocks its thread
        // while waiting for block sends.
        this.fileTransmissionExecutor = Executors.newFixedThreadPool(4); // 4 threads for file reading
        shutdownService.onShutdown(fileTransmissionExecutor::shutdown);
        // Each time a friend's queue shrinks, try to start that friend's next waiting job.
        transmissionQueue.addDecreaseObserver(this::startTransmissionOfMoreDataIfReady);
    }

    /**
     * The job is stored first, so the check can start it right away when the queue has room.
     */
    public void add(FileDataReadingJob job) {
        jobs.add(job);
        startTransmissionOfMoreDataIfReady(job.getFriend());
    }

    /**
     * Starts at most one job per call. It takes the oldest job in the list that belongs to the
     * given friend, whose queue was checked.
     */
    private void startTransmissionOfMoreDataIfReady(final UserInfo friend) {
        if (transmissionQueue.getQueueSize(friend) < maxQueuedJobs && !fileTransmissionExecutor.isShutdown()) {
            final var jobToStart = getNewJobToStart(friend);
            if (jobToStart != null) {
                jobToStart.run(transmissionQueue, backupDataFactory, encryptionService, fileTransmissionExecutor);
            }
        }
    }

    private @Nullable FileDataReadingJob getNewJobToStart(final UserInfo friend) {
        // The search and the removal hold the list's lock, so no other thread can take the same
        // job in between.
        synchronized (jobs) {
            final var jobToStart = jobs.stream().filter(job -> job.getFriend().id() == friend.id()).findFirst();
            jobToStart.ifPresent(jobs::remove);
            return jobToStart.orElse(null);
        }
    }

    /**
     * The job count covers waiting jobs of all friends, while maxQueuedJobs is a per-friend limit.
     */
    @Override
    public String toString() {
        return "FileDataReadingQueue{, transmissionQueue=" + transmissionQueue + ", " + jobs.size() + "/"
                + maxQueuedJobs + " jobs queued}";
    }
}
