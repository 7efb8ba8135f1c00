/*
 * Restores one file whose parts arrive as datablocks encrypted with the older scheme, writing each
 * decrypted part at its own offset in a temporary file. The constructor opens a read-write
 * random-access handle and then starts the inherited run(). Parts then reach storePartOfFile in
 * any order, and the concurrent set, atomic counter and locked writes let them come from several
 * threads. Once the number of stored parts reaches the number of required part hashes, the file is
 * marked finished. Writing a part and closing the handle share this object's lock, so a close
 * cannot fall between a seek and its write.
 */
package ch.jaldania.client.services.restore.data;

import ch.jaldania.architecture.GuardedBy;
import ch.jaldania.architecture.GuardedByLock;
import ch.jaldania.client.services.encryption.EncryptionService;
import ch.jaldania.client.services.entities.backup.File;
import ch.jaldania.client.services.events.progress.EventProgressTree;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.common.clients.db.entities.Datablock;
import ch.jaldania.common.models.user.UserInfo;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class RestoreEncryptedFileWithoutIvTask extends AbstractRestoreFileTask {
    /**
     * Used only under this object's lock, because a seek followed by a write must not be split by
     * another part's seek on the same handle.
     */
    @GuardedBy(lock = GuardedByLock.THIS)
    private final RandomAccessFile fileHandler;
    /**
     * Part numbers already accepted; add() returning false is how a repeat delivery is detected.
     */
    private final Set<Integer> receivedParts = ConcurrentHashMap.newKeySet();
    /**
     * Counts parts that were decrypted and written, and is compared with the number of required
     * part hashes to decide completion.
     */
    private final AtomicInteger receivedPartCount = new AtomicInteger(0);

    public RestoreEncryptedFileWithoutIvTask(File file, UserInfo friend, Path targetFilepath, EventProgressTree parentProgressTree, LoggedInInjector injector) throws IOException {
        super(file, targetFilepath, friend, parentProgressTree, injector);
        // Opened before run() so that any part delivered once run() starts already finds the
        // handle set. A failure finishes this task, so it does not stay listed as open.
        try {
            this.fileHandler = new RandomAccessFile(temporaryFilepath.toFile(), "rw");
        } catch (IOException e) {
            markFinished(false);
            throw e;
        }
        run();
    }

    @Override
    protected void storePartOfFile(Datablock datablock, int partNumber) {
        byte[] decryptedData;

        // Drops duplicate deliveries, so that they are not counted as further parts.
        if (!receivedParts.add(partNumber)) {
            // Already received
            return;
        }

        try {
            // Any RuntimeException from decryption ends the whole file as failed rather than only
            // this part.
            decryptedData = encryptionService.decryptOld(datablock.getData());
        } catch (RuntimeException exception) {
            if (exception instanceof EncryptionService.FailedToDecryptException) {
                logger.error("Could not decrypt " + file.getId(), exception);
            } else {
                logger.error("Unknown error occurred receiving part of file " + temporaryFilepath, exception);
            }

            markFileFinished(false);
            return;
        }

        try {
            persistPart(partNumber, decryptedData);

            // The progress leaf for a part is looked up by its part number, and is marked only
            // after the part is on disk.
            progressLeaves.get(partNumber).markFinished();

            int processedParts = this.receivedPartCount.incrementAndGet();

            // With 4 required hashes, the fourth stored part makes the count 4 and finishes the
            // file; earlier parts leave it open.
            if (processedParts >= requiredPartsHashes.size()) {
                markFileFinished(true);
            }
        } catch (IOException e) {
            logger.error("Could not restore file to " + temporaryFilepath, e);
            markFileFinished(false);
        }
    }

    private synchronized void persistPart(int partNumber, byte[] partContent) throws IOException {
        // The cast happens before the multiply, so large offsets do not overflow int: part 600000
        // with a block size of 4096 gives 2457600000, past the int maximum.
        fileHandler.seek((long) partNumber * file.getBlockSize());
        fileHandler.write(partContent);
    }

    @Override
    protected boolean finishWritingFile() {
        try {
            synchronized (this) {
                // Taking the lock makes the close wait for any write still in progress.
                this.fileHandler.close();
            }
        } catch (IOException e) {
            // A failed close is only logged, and the superclass step still runs.
            logger.warn("Failed to close file handler while restoring file: " + e.getMessage());
        }

        return super.finishWritingFile();
    }

    @Override
    public String toString() {
        return "RestoreEncryptedFileWithoutIvTask{" +
                "file=" + file +
                ", targetFilepath=" + targetFilepath +
                ", temporaryFilepath=" + temporaryFilepath +
                ", friend=" + friend +
                ", requiredPartsHashes=" + requiredPartsHashes +
                ", progressLeaves=" + progressLeaves +
                ", fileHandler=" + fileHandler +
                ", receivedPartCount=" + receivedPartCount +
                '}';
    }
}
