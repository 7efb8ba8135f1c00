/*
 * Runs the restore tasks for files and folders without any network. run is overridden to do
 * nothing, and the test itself delivers the datablocks through gotPartOfFile. The injector hands
 * out the shared OpenRestoreTasks and an EncryptionService whose decryption returns its input. The
 * results are read without waiting: null means the task is still open, and TRUE or FALSE is its
 * outcome.
 */
package ch.jaldania.client.services.restore.data;

import ch.jaldania.architecture.ImmutableList;
import ch.jaldania.client.services.backup.transmission.BackupDataFactory;
import ch.jaldania.client.services.encryption.EncryptionService;
import ch.jaldania.client.services.encryption.strategy.DecryptionStrategy;
import ch.jaldania.client.services.entities.backup.File;
import ch.jaldania.client.services.entities.backup.Folder;
import ch.jaldania.client.services.events.progress.EventProgressTree;
import ch.jaldania.client.services.restore.OpenRestoreTasks;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.common.clients.db.entities.Datablock;
import ch.jaldania.common.models.user.UserInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Restore tasks fed with datablocks directly. Nothing is requested from a friend, and the
 * encryption service passes data through unchanged.
 */
class RestoreTaskTest {
	private static final UserInfo FRIEND = new UserInfo(2L, "friend@example.com");

	@TempDir
	Path directory;

	/**
	 * Shared with every task through the injector. The last test reads it to see whether a failed
	 * constructor left a task registered.
	 */
	private final OpenRestoreTasks openRestoreTasks = new OpenRestoreTasks();
	/**
	 * Both decrypt methods return their input, so the restored file bytes equal the datablock
	 * bytes. The two constructor arguments are never used by these overrides.
	 */
	private final EncryptionService encryptionService = new EncryptionService(null, null) {
		@Override
		public byte[] decryptOld(byte[] encryptedData) {
			return encryptedData;
		}

		@Override
		public InputStream decrypt(DecryptionStrategy decryptionStrategy, byte[] iv, InputStream encryptedData) {
			return encryptedData;
		}
	};
	private final LoggedInInjector injector = new LoggedInInjector() {
		// Only these two types can be looked up. Any other type gives null, because Map.get
		// returns null and cast passes null through.
		private final Map<Class<?>, Object> instances = Map.of(OpenRestoreTasks.class, openRestoreTasks, EncryptionService.class, encryptionService);

		@Override
		public <T> T getInstance(Class<T> type) {
			return type.cast(instances.get(type));
		}

		@Override
		public <T> List<? extends T> getAllInstances(Class<T> type) {
			// The remaining injector methods throw, so any use of them makes the test fail.
			throw new UnsupportedOperationException();
		}

		@Override
		public <T> void bindInstance(Class<T> type, T value) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean hasInstance(Class<?> type) {
			throw new UnsupportedOperationException();
		}

		@Override
		public <T> LoggedInInjector supplyInstance(Class<T> type, Supplier<T> value) {
			throw new UnsupportedOperationException();
		}
	};

	@Test
	void aBlockIsStoredAsEveryPartWithItsHash() throws IOException {
		Datablock zeros = datablock(new byte[File.DEFAULT_BLOCK_SIZE]);
		Path target = directory.resolve("zeros");
		// The file lists the same hash twice, once for each part.
		AbstractRestoreFileTask task = withIvTask(file((byte) 'g', zeros, zeros), target);

		// A single delivery has to fill both parts that share the hash. The result is then 2 ×
		// DEFAULT_BLOCK_SIZE zero bytes.
		task.gotPartOfFile(zeros);

		assertEquals(Boolean.TRUE, result(task));
		assertArrayEquals(new byte[2 * File.DEFAULT_BLOCK_SIZE], Files.readAllBytes(target));
	}

	@Test
	void aPartDeliveredTwiceIsCountedOnce() throws IOException {
		byte[] firstContent = new byte[File.DEFAULT_BLOCK_SIZE];
		Arrays.fill(firstContent, (byte) 1);
		Datablock first = datablock(firstContent);
		Datablock last = datablock(new byte[] {2, 3});
		Path target = directory.resolve("twice");
		AbstractRestoreFileTask task = withoutIvTask(file((byte) 'g', first, last), target);

		task.gotPartOfFile(first);
		task.gotPartOfFile(first);
		// Still null after two deliveries of the same part. Counting the duplicate would have
		// finished the task early.
		assertNull(result(task));

		task.gotPartOfFile(last);
		assertEquals(Boolean.TRUE, result(task));
		// copyOf pads with zeros up to DEFAULT_BLOCK_SIZE + 2, and the last two bytes are then set
		// to 2 and 3, the content of the last block.
		byte[] expected = Arrays.copyOf(firstContent, File.DEFAULT_BLOCK_SIZE + 2);
		expected[File.DEFAULT_BLOCK_SIZE] = 2;
		expected[File.DEFAULT_BLOCK_SIZE + 1] = 3;
		assertArrayEquals(expected, Files.readAllBytes(target));
	}

	@Test
	void aFailedDecryptionFailsTheRestore() throws IOException {
		Datablock block = datablock(new byte[] {1});
		// No decryption strategy has the id 'z'
		AbstractRestoreFileTask task = withIvTask(file((byte) 'z', block), directory.resolve("unknown"));

		task.gotPartOfFile(block);

		assertEquals(Boolean.FALSE, result(task));
	}

	@Test
	void aFailedMoveIntoPlaceFailsTheRestore() throws IOException {
		Datablock block = datablock(new byte[] {1});
		AbstractRestoreFileTask task = withoutIvTask(file((byte) 'g', block), directory.resolve("moved"));
		// The constructor has already created the temporary file. Deleting it makes the final move
		// into the target fail.
		Files.delete(task.temporaryFilepath);

		task.gotPartOfFile(block);

		assertEquals(Boolean.FALSE, result(task));
	}

	@Test
	void aTargetThatCannotBeCreatedLeavesNoOpenTask() throws IOException {
		Path existingFile = Files.createFile(directory.resolve("existing"));
		Path inMissingDirectory = directory.resolve("missing").resolve("file");
		Datablock block = datablock(new byte[] {1});

		// The folder's target is an existing regular file, so creating the folder fails.
		assertThrows(IOException.class, () -> new RestoreFolderTask(new Folder(UUID.randomUUID(), "folder", ImmutableList.of()),
				FRIEND, existingFile, new EventProgressTree("test"), injector));
		// The parent directory of this target does not exist, so both file task types must fail
		// when they are constructed.
		assertThrows(IOException.class, () -> withIvTask(file((byte) 'g', block), inMissingDirectory));
		assertThrows(IOException.class, () -> withoutIvTask(file((byte) 'g', block), inMissingDirectory));

		// Delivering a block that a failed task would have wanted must not reach any task.
		assertDoesNotThrow(() -> openRestoreTasks.gotPartOfAFile(block));
		// The toString shows that no constructor registered its task before it failed.
		assertEquals("OpenRestoreTasks{0 tasks}", openRestoreTasks.toString());
	}

	private static Datablock datablock(byte[] data) {
		// The hash is computed over the data, so it matches the hashes that file puts into the
		// File's part list.
		return new Datablock(BackupDataFactory.calculateHash(data), data);
	}

	private static File file(byte encryptionStrategyId, Datablock... parts) {
		// The 16 zero bytes are the File's IV. The two zeros before the strategy id are passed as
		// plain longs.
		return new File(UUID.randomUUID(), "file", 0L, 0L, encryptionStrategyId, new byte[16],
				Arrays.stream(parts).map(Datablock::getHash).collect(ImmutableList.toImmutableList()));
	}

	private AbstractRestoreFileTask withIvTask(File file, Path target) throws IOException {
		// The anonymous subclass only replaces run, so constructing the task still creates its
		// temporary file and registers it.
		return new RestoreEncryptedFileWithIvTask(file, FRIEND, target, new EventProgressTree("test"), injector) {
			@Override
			protected void run() {
				// the test delivers the parts itself
			}
		};
	}

	private AbstractRestoreFileTask withoutIvTask(File file, Path target) throws IOException {
		return new RestoreEncryptedFileWithoutIvTask(file, FRIEND, target, new EventProgressTree("test"), injector) {
			@Override
			protected void run() {
				// the test delivers the parts itself
			}
		};
	}

	private static Boolean result(RestoreTask task) {
		// getNow returns null while the stage is not complete, so a task that is still open reads
		// as null.
		return task.isRestoreSuccessful().toCompletableFuture().getNow(null);
	}
}
