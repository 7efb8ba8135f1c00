/*
 * Checks ClientStorage's disk usage counting against a temporary JaldaNia folder. Its initial
 * calculation runs on the single-thread executor that the test owns, so a test can queue a
 * blocking task first and decide when that calculation may start. This lets one test change
 * storage before the calculation runs, and lets another make the calculation fail.
 */
package ch.jaldania.client.services.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import ch.jaldania.client.services.config.CrowConfigurationService;
import ch.jaldania.client.services.config.autostart.NotImplemented;
import ch.jaldania.common.clients.db.entities.Datablock;
import ch.jaldania.common.clients.db.entities.Metadata;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientStorageTest {
	@TempDir
	Path tempDir;
	/**
	 * ClientStorage gets this executor. With one thread, anything queued before the storage is
	 * created runs before the storage's own tasks.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	@AfterEach
	void shutdownExecutor() {
		// shutdownNow also interrupts a task that is still waiting on its latch, so no thread
		// outlives the test.
		executor.shutdownNow();
	}

	private ClientStorage newStorage() {
		var paths = new JaldaNiaPaths() {
			@Override
			public Path getJaldaNiaFolder() {
				return tempDir;
			}
		};
		return new ClientStorage(1, 2, new CrowConfigurationService(new NotImplemented(), paths), executor, paths);
	}

	private Path storageDirectory() {
		// The folder name has to match the two numbers passed to the ClientStorage constructor in
		// newStorage, or the tests would write where the storage never looks.
		return tempDir.resolve("data-from-2-backed-up-at-1");
	}

	@Test
	void changesBeforeTheInitialCalculationAreCountedOnce() throws Exception {
		var blockSize = Files.getFileStore(tempDir).getBlockSize();
		// a block already on disk, without a cache file
		var existing = storageDirectory().resolve(Datablock.filepathFromHash(new byte[] {1}));
		Files.createDirectories(existing.getParent());
		// One byte more than a block means the file takes two blocks on disk.
		Files.write(existing, new byte[(int) blockSize + 1]);
		var calculationMayStart = new CountDownLatch(1);
		// This task occupies the only executor thread until the latch opens, so the initial
		// calculation cannot begin before the persist below.
		executor.execute(() -> {
			try {
				calculationMayStart.await();
			} catch (InterruptedException ignored) {
			}
		});

		var storage = newStorage();
		// The new block holds one byte, so it takes one disk block.
		storage.persistDatablockIfNotAlready(new Datablock(new byte[] {2}, new byte[] {7}));
		calculationMayStart.countDown();

		// Two blocks for the existing file plus one for the new block gives 3 blocks. A total of 4
		// would mean the new block was counted by both the scan and the change.
		assertEquals(3 * blockSize, storage.getSizeBytes());
	}

	@Test
	void failedInitialCalculationFailsGetSizeBytes() throws Exception {
		// a cache "file" that cannot be read
		Files.createDirectories(storageDirectory().resolve("disk_space_cache.txt"));

		var storage = newStorage();

		// The timeout ensures a failure that is never passed on to getSizeBytes shows up as a
		// failed test rather than a hang.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(CompletionException.class, storage::getSizeBytes));
	}

	@Test
	void persistOrReplaceMetadataReplacesExistingMetadata() throws Exception {
		var blockSize = Files.getFileStore(tempDir).getBlockSize();
		var storage = newStorage();
		// Waiting first keeps the initial calculation from overlapping the writes below.
		storage.awaitInitialDiskSpaceCalculation();
		var id = UUID.randomUUID();

		storage.persistOrReplaceMetadata(new Metadata(id, new byte[] {1}));
		storage.persistOrReplaceMetadata(new Metadata(id, new byte[] {2, 3}));

		assertArrayEquals(new byte[] {2, 3}, storage.getMetadata(id).orElseThrow().getData());
		// Only the replacing metadata remains, so one block is expected and not two.
		assertEquals(blockSize, storage.getSizeBytes());
	}
}
