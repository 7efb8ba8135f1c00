package ch.jaldania.client.services.restore.data;

import ch.jaldania.architecture.GuardedBy;
import ch.jaldania.architecture.GuardedByLock;
import ch.jaldania.client.services.encryption.strategy.DecryptionStrategy;
import ch.jaldania.client.services.entities.backup.File;
import ch.jaldania.client.services.events.progress.EventProgressLeaf;
import ch.jaldania.client.services.events.progress.EventProgressTree;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.common.clients.db.entities.Datablock;
import ch.jaldania.common.models.user.UserInfo;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Restores a file from the other's remote connector.
 */
public class RestoreEncryptedFileWithIvTask extends AbstractRestoreFileTask {

	/**
	 * Encrypted parts are gathered in "<temporary>.encrypted" and decrypted into temporaryFilepath
	 * once all parts are there.
	 */
	private final Path encryptedDataFilepath;
	@GuardedBy(lock = GuardedByLock.THIS)
	private final RandomAccessFile encryptedDataFileHandler;
	private final Set<Integer> receivedParts = ConcurrentHashMap.newKeySet();
	private final AtomicInteger persistedPartCount = new AtomicInteger(0);


	/**
	 * Creates an empty file for the encrypted data and requests all parts of the file.
	 */
	public RestoreEncryptedFileWithIvTask(
		File file,
		UserInfo friend,
		Path targetFilepath,
		EventProgressTree parentProgressTree,
		LoggedInInjector injector
    )
			throws IOException {
		super(file, targetFilepath, friend, parentProgressTree, injector);
		this.encryptedDataFilepath = this.temporaryFilepath.resolveSibling(this.temporaryFilepath.getFileName() + ".encrypted");
		// Truncates content left at this path by an earlier run. A failure finishes this task, so
		// it does not stay listed as open.
		try {
			this.encryptedDataFileHandler = new RandomAccessFile(encryptedDataFilepath.toFile(), "rw");
			this.encryptedDataFileHandler.setLength(0);
		} catch (IOException e) {
			markFinished(false);
			throw e;
		}

		// Requests are sent only after the handle exists, so parts that arrive early have a file
		// to go to.
		run();
	}


	@Override
	protected void storePartOfFile(Datablock datablock, int partNumber) {
		// Drops duplicate deliveries, even when they arrive on different threads.
		if (!receivedParts.add(partNumber)) {
			// Already received
			return;
		}

		try {
			persistPart(partNumber, datablock.getData());

			progressLeaves.get(partNumber).markFinished();

			// Counted only once the part is written, so the file is not closed while another part
			// is still being written.
			if (persistedPartCount.incrementAndGet() >= requiredPartsHashes.size()) {
				// received all parts, decrypt the file
				decryptRestoredFile();
			}
		} catch (IOException | RuntimeException e) {
			logger.error("Could not restore file to " + temporaryFilepath, e);
			markFileFinished(Boolean.FALSE);
		}
	}


	private synchronized void persistPart(int partNumber, byte[] partContent) throws IOException {
		// Offset = part number × block size, for example part 3 with a 1024-byte block size starts
		// at byte 3072. This requires every part except the last to be exactly one block.
		encryptedDataFileHandler.seek((long) partNumber * file.getBlockSize());
		encryptedDataFileHandler.write(partContent);
	}


	private void decryptRestoredFile() throws IOException {
		// Close the file writer for encrypted data
		// From this moment, no file change is allowed on the file encryptedDataFilepath
		synchronized (this) {
			encryptedDataFileHandler.close();
		}

		// A missing strategy id or IV throws NoSuchElementException, and an unknown strategy id
		// IllegalArgumentException. storePartOfFile fails the restore on these.
		var decryptionStrategy = DecryptionStrategy.getById(file.getEncryptionStrategyId().orElseThrow());
		var iv = file.getInitializationVector().orElseThrow();

		try (
			InputStream plaintextInputStream = encryptionService.decrypt(
				decryptionStrategy, iv, new BufferedInputStream(new FileInputStream(encryptedDataFilepath.toFile()))
			);
			var fileOutputStream = new FileOutputStream(temporaryFilepath.toFile())
		) {
			plaintextInputStream.transferTo(fileOutputStream);
		}

		markFileFinished(Boolean.TRUE);
	}


	/**
	 * Also runs on the failure path. Closing again has no effect if decryption already closed the
	 * handle, and the encrypted copy is removed before the move.
	 */
	@Override
	protected boolean finishWritingFile() {
		try {
			synchronized (this) {
				encryptedDataFileHandler.close();
			}
			Files.deleteIfExists(encryptedDataFilepath);
		} catch (IOException e) {
			logger.warn("Failed to clean up the encrypted data file while restoring: " + e.getMessage());
		}

		return super.finishWritingFile();
	}


	@Override
	public String toString() {
		return "RestoreEncryptedFileWithIvTask{" +
				"file=" + file +
				", targetFilepath=" + targetFilepath +
				", temporaryFilepath=" + temporaryFilepath +
				", friend=" + friend +
				", requiredPartsHashes=" + requiredPartsHashes +
				", progressLeaves=" + progressLeaves +
				", receivedParts=" + receivedParts +
				'}';
	}

}
