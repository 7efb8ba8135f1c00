package ch.jaldania.client.services.restore.data;

import ch.jaldania.architecture.ImmutableList;
import ch.jaldania.client.services.backup.transmission.BackupDataFactory;
import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.encryption.EncryptionService;
import ch.jaldania.client.services.entities.backup.File;
import ch.jaldania.client.services.events.progress.EventProgressLeaf;
import ch.jaldania.client.services.events.progress.EventProgressTree;
import ch.jaldania.client.services.messages.GetDataMessage;
import ch.jaldania.client.services.restore.OpenRestoreTasks;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.common.clients.db.entities.Datablock;
import ch.jaldania.common.models.user.UserInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restores one file. It requests each datablock from the friend, collects the parts in a temporary
 * file, then moves that file to the target path without overwriting an existing different file.
 */
public abstract class AbstractRestoreFileTask extends RestoreTask  {

	protected static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());


	protected final File file;
	protected final Path targetFilepath;
	/**
	 * Temporary file, moved to the final filepath once all parts of the file are received
	 */
	protected final Path temporaryFilepath;
	// Remote client
	protected final UserInfo friend;
	/**
	 * The index of a hash in this list is the part number of its datablock.
	 */
	protected final ImmutableList<byte[]> requiredPartsHashes;

	// Those classes allow information about progress to be returned
	protected final ImmutableList<EventProgressLeaf> progressLeaves;


	protected final EncryptionService encryptionService;
	protected final ConnectionFactory connectionFactory;


	protected AbstractRestoreFileTask(
			File file,
			Path targetFilepath,
			UserInfo friend,
			EventProgressTree parentProgressTree,
			LoggedInInjector injector) {
		super(injector.getInstance(OpenRestoreTasks.class));
		this.file = file;
		this.targetFilepath = targetFilepath;
		this.temporaryFilepath = calculateTemporaryFilepath(targetFilepath);
		this.friend = friend;
		this.requiredPartsHashes = file.getHashesOfDatablocks();
		progressLeaves = buildProgressLeavesList(parentProgressTree, file.getHashesOfDatablocks().size());
		this.encryptionService = injector.getInstance(EncryptionService.class);
		this.connectionFactory = injector.getInstance(ConnectionFactory.class);
	}


	private ImmutableList<EventProgressLeaf> buildProgressLeavesList(EventProgressTree parentProgressTree, int numberOfDatablocks) {
		EventProgressTree progressTree = new EventProgressTree(file.getName());
		parentProgressTree.addChild(progressTree);

		// One leaf per datablock, in the same order as requiredPartsHashes, so part n finishes
		// leaf n.
		var progressLeaves = Stream.generate(() -> new EventProgressLeaf(File.DEFAULT_BLOCK_SIZE, null, "RestoreFileBlock"))
				.limit(numberOfDatablocks)
				.collect(ImmutableList.toImmutableList());

		for (var progressLeaf : progressLeaves) {
			progressTree.addChild(progressLeaf);
		}

		return progressLeaves;
	}


	protected void run() {
		// request all junks containing the backup
		requiredPartsHashes.forEach(hash -> connectionFactory.submitSend(new GetDataMessage(hash), friend));
	}


	/**
	 * Creates and returns a temporaryFilepath for the specified targetFilepath
	 */
	private Path calculateTemporaryFilepath(Path targetFilepath) {
		// targetFilepath must have a parent directory. For example, "/r/a.txt" becomes
		// "/r/a.txt.inProgress", or a suffixed name if that one exists.
		Path tempFile = targetFilepath.getParent().resolve(targetFilepath.getFileName() + ".inProgress");

		// temporary file already exists, try other names
		while (tempFile.toFile().exists()) {
			tempFile = targetFilepath.getParent().resolve(targetFilepath.getFileName()
					+ ".inProgress" + RestoreTaskHelper.getFilenameAdaptionSuffix());
		}

		return tempFile;
	}


	public void gotPartOfFile(Datablock datablock) {
		byte[] data = datablock.getData();
		// The hash is checked before the part lookup, so a block whose content does not match is
		// never written and its part stays missing.
		if (data == null || !Arrays.equals(BackupDataFactory.calculateHash(data), datablock.getHash())) {
			logger.error("Ignoring a data block for file {} received from {}: its content does not match its hash"
					+ " (possible tampering by the storer)", file.getName(), friend);
			return;
		}

		// Stored as every part with this hash, for example twice for two equal zero-filled parts.
		// getPartNumber returns -1 once no further part has it, so blocks of no part are ignored.
		for (int partNumber = getPartNumber(datablock.getHash(), 0); partNumber >= 0;
				partNumber = getPartNumber(datablock.getHash(), partNumber + 1)) {
			// Received a valid junk
			storePartOfFile(datablock, partNumber);
		}
	}


	private int getPartNumber(byte[] hash, int firstPartNumber) {
		for (int i = firstPartNumber; i < requiredPartsHashes.size(); i++) {
			if (Arrays.equals(hash, requiredPartsHashes.get(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Pushes a junk of data in the local file. Will be called by multiple threads
	 * async
	 * @param partNumber that the datablock represents, starting from 0
	 */
	protected abstract void storePartOfFile(Datablock datablock, int partNumber);


	/**
	 * The file is moved into place before the task is reported finished. If it cannot be moved,
	 * the task fails.
	 */
	protected void markFileFinished(Boolean result) {
		boolean movedInPlace = finishWritingFile();
		markFinished(movedInPlace && result);
	}

	/**
	 * Flush and close writers. Child classes might override this method to process
	 * the written file with other stages, for example decryption.
	 * After this method, the temporary file must be in a movable state (only writers using the
	 * file must be closed for example)
	 * @return false if the file could not be moved into place
	 */
	boolean finishWritingFile() {
		return moveFileInPlace();
	}

	/**
	 * A failed move is logged and returns false. A failure to delete a temporary copy of an
	 * already existing equal file is only logged, since that file is in place.
	 */
	private boolean moveFileInPlace() {
		var finalFilepath = targetFilepath.toFile();

		// if the file already exists in the same version, do not copy it
		if (finalFilepath.exists()) {
			if (filesHaveEqualContent(temporaryFilepath.toFile(), finalFilepath)) {
				try {
					Files.delete(temporaryFilepath);
				} catch (IOException e) {
					logger.error("Could not delete restored file " + temporaryFilepath + " which already exists: "
							+ finalFilepath, e);
				}
				// file duplication done
				return true;
			}
		}


		// we do not overwrite files. If the file already exists, we have to modify the target filepath
		while (finalFilepath.exists()) {
			// add a suffix to the name of the file, before the extension
			final String filenameWithDate = targetFilepath.getFileName().toString()
					.replaceFirst("(\\.\\w+)?$", RestoreTaskHelper.getFilenameAdaptionSuffix() + "$1");
			finalFilepath = targetFilepath.getParent().resolve(filenameWithDate).toFile();
		}


		// rename the underlying file
		try {
			Files.move(temporaryFilepath, finalFilepath.toPath());
		} catch (IOException e) {
			logger.error("Could not rename " + temporaryFilepath + " to its final name "
					+ finalFilepath, e);
			return false;
		}
		return true;
	}


	/**
	 * Any read error counts as different content, so the restored copy is kept under a new name.
	 */
	private static boolean filesHaveEqualContent(java.io.File file1, java.io.File file2) {
		if (file1.length() != file2.length()) {
			return false;
		}

		try (FileInputStream file1Stream = new FileInputStream(file1)) {
			try (FileInputStream file2Stream = new FileInputStream(file2)) {
				// The buffer is one byte larger than a small file, so the first read comes back
				// short and the loop stops. A 100-byte file gets a 101-byte buffer; an empty file
				// gets a 1-byte buffer, and both reads return -1. Stale bytes past a short read
				// are equal in both buffers, because the previous rounds matched.
				byte[] bufferFile1 = new byte[(int)Math.min(file1.length() + 1, 8192)];
				byte[] bufferFile2 = new byte[bufferFile1.length];
				int file1BytesRead;
				do {
					file1BytesRead = file1Stream.read(bufferFile1);
					int file2BytesRead = file2Stream.read(bufferFile2);
					if (file1BytesRead != file2BytesRead
							|| !Arrays.equals(bufferFile1, bufferFile2)) {
						return false;
					}
				} while (file1BytesRead >= bufferFile1.length);
			}
		} catch (IOException impossibleToCompare) {
			return false;
		}

		return true;
	}

}
