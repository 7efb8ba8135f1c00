/*
 * Stores one friend's backup data as files under a per-friend directory: data blocks addressed by
 * hash and metadata addressed by UUID, each at a path the entity class derives. A read-write lock
 * separates two kinds of work. Ordinary reads, writes and deletes share the read side, while
 * moving the directory and computing the used size take the write side. Used space is kept in two
 * places: an append-only cache file of relative-path and size lines, and an in-memory total
 * rounded to whole file-system blocks. That total is computed once on the executor at
 * construction, and later writes and deletes adjust both.
 */
package ch.jaldania.client.services.db;

import ch.jaldania.architecture.GuardedBy;
import ch.jaldania.architecture.GuardedByLock;
import ch.jaldania.client.services.config.CrowConfigurationService;
import ch.jaldania.client.services.helpers.CloseableReentrantReadWriteLock;
import ch.jaldania.client.services.helpers.CrowCompletableFuture;
import ch.jaldania.client.services.helpers.FileHelper;
import ch.jaldania.common.clients.db.entities.Datablock;
import ch.jaldania.common.clients.db.entities.Metadata;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import org.jetbrains.annotations.TestOnly;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientStorage {
	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private static final String DISK_SPACE_CACHE_FILE_NAME = "disk_space_cache.txt";

	/**
	 * Held for reading by every data operation and by the availability check, and for writing by
	 * the initial size calculation, recalculateUsedDiskSpaceBytes and changeDirectory, so the
	 * directory can neither move nor be measured while a file in it is being read or written.
	 */
	private final CloseableReentrantReadWriteLock directoryLock = new CloseableReentrantReadWriteLock();
	@GuardedBy(lock=GuardedByLock.EXPLICIT_OBJECT, lockObjectName="directoryLock")
	private volatile Path directory;
	/**
	 * Completed once, on the executor, with the initial total. Updates between the calculation and
	 * its completion are chained and applied once it completes.
	 */
	private final CrowCompletableFuture<AtomicLong> usedDiskSpaceBytes = new CrowCompletableFuture<>();
	/**
	 * Set once the initial calculation holds the write lock. Updates before that are on the disk
	 * when it runs, so it counts them itself.
	 */
	@GuardedBy(lock=GuardedByLock.EXPLICIT_OBJECT, lockObjectName="directoryLock")
	private volatile boolean initialSizeCalculationStarted;
	/**
	 * Block size of the directory's file store, used to round each size; it is replaced together
	 * with the directory, under the same write lock.
	 */
	@GuardedBy(lock=GuardedByLock.EXPLICIT_OBJECT, lockObjectName="directoryLock")
	private volatile long blockSize;

	/**
	 * Starting at the epoch makes the first failed availability check always send a notification.
	 */
	private volatile Instant lastDirectoryUnavailableNotificationTime = Instant.EPOCH;

	/**
	 * The folder name joins the friend id and the logged-in user id, so each pair gets its own
	 * folder under the backups path; friend 7 and user 3 give data-from-7-backed-up-at-3.
	 */
	public ClientStorage(long loggedInUserId, long friendId, CrowConfigurationService configurationService, ExecutorService executor, JaldaNiaPaths jaldaNiaPaths) {
		this.directory = configurationService
			.getBackupsPath(jaldaNiaPaths)
			.resolve("data-from-" + friendId + "-backed-up-at-" + loggedInUserId);
		// The folder must exist before getBlockSize runs, since looking up the file store of a
		// missing path fails and would drop to the 512-byte fallback.
		this.directory.toFile().mkdirs();
		this.blockSize = getBlockSize(directory);
		// Runs off the constructor thread because it may walk the whole tree. It takes the write
		// lock. A failure completes the future exceptionally.
		this.usedDiskSpaceBytes.completeAsync(() -> new AtomicLong(this.getSizeBytesNow(this.directory.resolve(DISK_SPACE_CACHE_FILE_NAME))), executor);
	}

	private static long getBlockSize(Path directory) {
		try	{
			return Files.getFileStore(directory).getBlockSize();
		} catch (IOException e) {
			logger.warn("Unable to calculate block size", e);
			// With 512 as the fallback, rounding still works when the file store cannot be
			// queried.
			return 512L;
		}
	}

	public Optional<Datablock> getDatablock(byte[] hash) {
		try (var ignored = directoryLock.openReadOnly())	{
			var path = directory.resolve(Datablock.filepathFromHash(hash));
			// A missing file and a failed read both give an empty result, so callers can tell them
			// apart only through the log.
			if (!path.toFile().exists())	{
				return Optional.empty();
			}
			try {
				return Optional.of(new Datablock(hash, Files.readAllBytes(path)));
			} catch (IOException e) {
				logger.warn("Failed to read datablock at " + path, e);
				return Optional.empty();
			}
		}
	}

	public void persistDatablockIfNotAlready(Datablock datablock) {
		try (var ignored = directoryLock.openReadOnly())	{
			var path = directory.resolve(datablock.getFilepath());
			// The same hash must bring the same bytes. An identical block is a no-op that leaves
			// both size counts untouched, while different bytes raise IllegalArgumentException
			// showing up to 100 bytes of each.
			if (path.toFile().exists()) {
				try {
					if (!Arrays.equals(Files.readAllBytes(path), datablock.getData())) {
						throw new IllegalArgumentException("Got another datablock for hash '" + new String(datablock.getHash()) + "', but there was "
							+ "already a different one on the disk\nthe new one: '" + getBytesForLogging(datablock.getData()) + "'\nnow on disk: '"
							+ getBytesForLogging(Files.readAllBytes(path)) + "'");
					}
				} catch (IOException e) {
					throw new RuntimeException("Failed to compare existing datablock which is persisted anew", e);
				}
			} else {
				try {
					// Parent folders are created on demand because the entity path may nest below
					// the storage directory.
					path.getParent().toFile().mkdirs();
					Files.write(path, datablock.getData());
					// The size is counted only after a successful write, so a failed write changes
					// no total.
					increaseUsedDiskSpaceBytes(path, datablock.getData().length);
				} catch (IOException e) {
					throw new RuntimeException("Failed to persist datablock at " + path, e);
				}
			}
		}
	}

	/**
	 * Decodes with the platform charset and caps the text at 100 bytes; 250 bytes give the first
	 * 100 as text plus " + 150 additional bytes".
	 */
	private static String getBytesForLogging(byte[] data) {
		var maxLength = 100;
		if (data.length <= maxLength) {
			return new String(data);
		} else {
			return new String(data, 0, maxLength) + " + " + (data.length - maxLength) + " additional bytes";
		}
	}

	public void deleteDatablocks(Collection<byte[]> hashesToDelete) {
		try (var ignored = directoryLock.openReadOnly())	{  // this lock is enough since we only write by persisting a new file which is unique
			hashesToDelete.forEach(hash -> {
				var path = directory.resolve(Datablock.filepathFromHash(hash));
				var file = path.toFile();
				// The length is read before the delete. File.length returns 0 for a missing file,
				// so an unknown hash records a zero change.
				increaseUsedDiskSpaceBytes(path, -file.length());
				deleteFileAndEmptyParents(file);
			});
		}
	}

	public List<byte[]> getAllDatablockHashes() {
		try {
			try (var ignored = directoryLock.openReadOnly())	{
				// Only top-level entries starting with d_ are walked; a walked path that
				// hashFromPath cannot map yields an empty Optional, which flatMap drops.
				var allPaths = scanDirectoryInParallel("d_");
				return allPaths.parallelStream()
					.flatMap(path -> Datablock.hashFromPath(path).stream())
					.toList();
			}
		} catch (IOException e){
			logger.warn("Failed to get list of all datablocks", e);
			// A listing failure yields an empty list rather than a partial one.
			return List.of();
		}
	}

	public List<Metadata> getAllMetadata() {
		try {
			try (var ignored = directoryLock.openReadOnly())	{
				var allPaths = scanDirectoryInParallel("m_");
				logger.info("Found {} paths while scanning for metadata in {}, reading them now", allPaths.size(), directory);
				var readCount = new AtomicLong();
				return allPaths.parallelStream()
					.flatMap(path -> {
						var count = readCount.incrementAndGet();
						// Logs progress at 128, 256, 512 and each further power of two; the shared
						// counter hands each number to exactly one parallel worker, so each of
						// these lines appears once.
						if (count >= 100 && Long.bitCount(count) == 1) {
							logger.info("Read {} of {} paths while getting all metadata in {}", count, allPaths.size(), directory);
						}
						return Metadata.fromPath(path).stream();
					})
					.toList();
			}
		} catch(IOException e){
			logger.warn("Failed to get list of all metadata", e);
			return List.of();
		}
	}

	public List<UUID> getAllMetadataIds() {
		try {
			try (var ignored = directoryLock.openReadOnly())	{
				var allPaths = scanDirectoryInParallel("m_");
				return allPaths.parallelStream()
					.flatMap(path -> Metadata.idFromPath(path).stream())
					.toList();
			}
		} catch (IOException e){
			logger.warn("Failed to get list of all metadata", e);
			return List.of();
		}
	}

	/**
	 * Files.walk includes each starting entry and every folder below it, so the result mixes
	 * folders and files, and the callers' mapping sorts them out.
	 */
	private List<Path> scanDirectoryInParallel(String pathPrefix) throws IOException {
		try (var topLevelPaths = Files.list(directory)) {
			return topLevelPaths
				.filter(topLevelPath -> topLevelPath.getFileName().toString().startsWith(pathPrefix))
				.toList()  // Convert to list first to avoid "It is essential to close it after use" warning
				.parallelStream()
				.flatMap(topLevelPath -> {
					// Each walk is collected into a list inside its own try, so the walk stream is
					// closed before its paths flow on.
					try (var stream = Files.walk(topLevelPath)) {
						return stream.toList().stream();
					} catch (IOException e) {
						// Workaround as checked exceptions are not allowed in lambdas - later unwrapped
						throw new UncheckedIOException(e);
					}
				})
				.toList();
		} catch (UncheckedIOException uncheckedIOException) {
			// An IOException thrown in any parallel walk reaches the callers as the checked
			// IOException they catch.
			throw uncheckedIOException.getCause();  // if we don't unwrap, the checked exception check will not work anymore
		}
	}

	public Optional<Metadata> getMetadata(UUID id) {
		try (var ignored = directoryLock.openReadOnly())	{
			var path = directory.resolve(Metadata.filepathFromId(id));
			if (!path.toFile().exists())	{
				return Optional.empty();
			}
			try {
				return Optional.of(new Metadata(id, Files.readAllBytes(path)));
			} catch (IOException e) {
				logger.warn("Failed to read metadata at " + path, e);
				return Optional.empty();
			}
		}
	}

	/**
	 * When the file already exists, it is overwritten and its old size is counted off.
	 */
	public void persistOrReplaceMetadata(Metadata metadata) {
		try (var ignored = directoryLock.openReadOnly())	{  // this lock is enough since we don't delete from disk
			var path = directory.resolve(metadata.getFilepath());
			if (path.toFile().exists()) {
				// The old length is subtracted before the rewrite, so replacing a 300-byte file
				// with 500 bytes records -300 and then +500, a net change of +200.
				increaseUsedDiskSpaceBytes(path, -path.toFile().length());
			}
			try {
				path.getParent().toFile().mkdirs();
				Files.write(path, metadata.getData());
				increaseUsedDiskSpaceBytes(path, metadata.getData().length);
			} catch (IOException e) {
				throw new RuntimeException("Failed to persist metadata at " + path, e);
			}
		}
	}

	public void deleteMetadata(Collection<UUID> entitiesToDelete) {
		try (var ignored = directoryLock.openReadOnly())	{  // this lock is enough since we only write by persisting a new file which is unique
			entitiesToDelete.forEach(id -> {
				var path = directory.resolve(Metadata.filepathFromId(id));
				var file = path.toFile();
				increaseUsedDiskSpaceBytes(path, -file.length());
				deleteFileAndEmptyParents(file);
			});
		}
	}

	public void recalculateUsedDiskSpaceBytes() {
		try (var ignored = directoryLock.openReadWrite())	{
			// The rebuild goes into a temporary file that replaces the cache only once complete,
			// so a failed walk leaves the old cache in place; the in-memory total is not touched
			// here.
			var tempFile = Files.createTempFile("", DISK_SPACE_CACHE_FILE_NAME);
			rebuildCacheFile(tempFile.toFile());
			Files.move(tempFile, directory.resolve(DISK_SPACE_CACHE_FILE_NAME), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			logger.error("Failed to recalculate used disk space bytes", e);
		}
	}

	@TestOnly
	void awaitInitialDiskSpaceCalculation() {
		// Blocks until the initial size calculation has finished.
		usedDiskSpaceBytes.join();
	}

	/**
	 * Negative bytes record a deletion. The cache line holds the raw size; the in-memory total
	 * gets the block-rounded size. Before the initial calculation, the change is only counted by
	 * it: from the cache line, or from the walk when there is no cache file yet, which a lone line
	 * must not create.
	 */
	private void increaseUsedDiskSpaceBytes(Path path, long bytes) {
		// Every caller holds the read lock, and getSizeBytesNow sets the flag under the write
		// lock, so the flag cannot change during this call.
		if (initialSizeCalculationStarted || Files.exists(directory.resolve(DISK_SPACE_CACHE_FILE_NAME))) {
			updateDiskSpaceCache(path, bytes);
		}
		if (initialSizeCalculationStarted) {
			usedDiskSpaceBytes.thenAccept(space -> space.addAndGet(calculateProbableSizeOnDisk(bytes)));
		}
	}

	public long getSizeBytes() {
		// Blocks until the initial calculation finishes; if that calculation failed, join throws a
		// CompletionException wrapping the failure.
		return usedDiskSpaceBytes.thenApply(AtomicLong::get).join();
	}

	private void updateDiskSpaceCache(Path path, long size) {
		var entry = createCacheEntry(path, size);
		try {
			// CREATE and APPEND let the first update create the file and each later one add a
			// line, so a file changed several times has several lines that sum to its net size.
			Files.writeString(directory.resolve(DISK_SPACE_CACHE_FILE_NAME), entry, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			logger.error("Failed to update disk space cache", e);
		}
	}

	/**
	 * The flag is set while the write lock is held, so no update runs between it and the read
	 * below. Any update after the lock is released both appends a line and adds to the future.
	 */
	private long getSizeBytesNow(Path diskSpaceCacheFile) {
		try (var ignored = directoryLock.openReadWrite())	{
			initialSizeCalculationStarted = true;
			logger.debug("Calculating size of ClientStorage at {}", directory);
			var start = System.currentTimeMillis();

			// Without a cache file, the walk first writes one line per existing file, and from
			// then on updates only append.
			if (!diskSpaceCacheFile.toFile().exists()) {
				rebuildCacheFile(diskSpaceCacheFile.toFile());
			}

			try (var lines = Files.lines(diskSpaceCacheFile)) {
				// Each line is rounded to whole blocks before summing, as updates are in memory.
				// With 4096-byte blocks, lines of 5000 and -5000 give 8192 and -8192, which
				// cancel.
				var totalSize = lines
					.mapToLong(ClientStorage::readSizeFromCacheEntry)
					.map(this::calculateProbableSizeOnDisk)
					.sum();
				var duration = System.currentTimeMillis() - start;
				logger.info("Finished calculating size of ClientStorage at " + directory + ", took " + duration + "ms: " + totalSize + " Bytes");
				return totalSize;
			}
		} catch (IOException e) {
			// The thrown exception completes usedDiskSpaceBytes exceptionally, and getSizeBytes
			// then fails.
			throw new RuntimeException("Failed to get size of ClientStorage at " + directory, e);
		}
	}

	private void rebuildCacheFile(File cacheFile) throws IOException {
		logger.debug("Rebuilding disk space cache file for ClientStorage at {}", directory);
		var start = System.currentTimeMillis();
		try (var files = Files.walk(directory); var writer = new BufferedWriter(new FileWriter(cacheFile))) {
			var filesIterator = files.iterator();
			while (filesIterator.hasNext()) {
				var file = filesIterator.next();
				// The cache file is skipped wherever it appears, so its own size is never counted.
				if (Files.isRegularFile(file) && !file.getFileName().toString().equals(DISK_SPACE_CACHE_FILE_NAME)) {
					writer.write(createCacheEntry(file, Files.size(file)));
				}
			}
			var duration = System.currentTimeMillis() - start;
			logger.info("Rebuilt disk space cache file for ClientStorage at " + directory + ", took " + duration + "ms");
		} catch (IOException e) {
			// A partial cache file is removed so a later calculation rebuilds it instead of
			// summing an incomplete list.
			if (!cacheFile.delete()) {
				logger.warn("Failed to delete incomplete disk space cache file at " + cacheFile.getAbsolutePath());
			}
			throw e;
		}
	}

	private String createCacheEntry(Path path, long size) {
		// Builds the path relative to the directory, then File.pathSeparator, the size and a
		// newline; on Unix a 5000-byte file at d_x/y becomes d_x/y:5000.
		return directory.relativize(path) + File.pathSeparator + size + "\n";
	}

	private static long readSizeFromCacheEntry(String line) {
		var split = line.split(File.pathSeparator);
		// A line that does not split into exactly two parts, such as one whose path contains the
		// separator, counts as 0, and so does an unparsable size.
		if (split.length != 2) {
			logger.warn("Failed to parse disk space cache file at '" + line + "'");
			return 0;
		}
		try {
			return Long.parseLong(split[1]);
		} catch (NumberFormatException e) {
			logger.warn("Failed to parse size from disk space cache file at '" + line + "'", e);
			return 0;
		}
	}

	/**
	 * With 4096-byte blocks: 1 gives 4096, 4096 gives 4096, 4097 gives 8192, 0 gives 0, and -1
	 * gives -4096, since -1 / 4096 is 0 with remainder -1.
	 */
	private long calculateProbableSizeOnDisk(long fileSize) {
		// rounds away from zero to a whole number of blocks, so negative sizes shrink by full blocks as well
		long numberOfRequiredBlocks = fileSize / blockSize;
		if (fileSize % blockSize != 0)  {
			if (fileSize > 0) {
				numberOfRequiredBlocks++;
			} else {
				numberOfRequiredBlocks--;
			}
		}
		return numberOfRequiredBlocks * blockSize;
	}

	public void changeDirectory(Path newDirectoryBase) throws IOException {
		try (var ignored = directoryLock.openReadWrite())	{
			// The folder keeps its own name and only the base changes. The path and the block size
			// are both swapped under the write lock, so no reader sees the new path with the old
			// block size.
			var newDirectory = newDirectoryBase.resolve(directory.getFileName());
			FileHelper.moveFolder(directory, newDirectory);
			directory = newDirectory;
			blockSize = getBlockSize(newDirectory);
		}
	}

	/**
	 * @param errorNotificationService (mailSubject, dataObject)
	 */
	public boolean ensureDirectoryAvailable(BiConsumer<String, Object[]> errorNotificationService, String senderMail) {
		try (var ignored = directoryLock.openReadOnly())	{
			if (!directory.toFile().canWrite()) {
				// Sends at most one notification every 300 seconds while the directory stays
				// unwritable, yet returns false on every such call.
				if (Instant.now().isAfter(lastDirectoryUnavailableNotificationTime.plusSeconds(60*5))) {
					lastDirectoryUnavailableNotificationTime = Instant.now();
					errorNotificationService.accept("backupDirectoryNotAvailable", new Object[] {senderMail});
				}
				return false;
			}
			return true;
		}
	}

	/**
	 * Climbs from the file's folder, removing each parent that is now empty, and stops at the
	 * first path that is not an empty directory.
	 */
	private static void deleteFileAndEmptyParents(File file) {
		file.delete();
		var parent = file.toPath().getParent();
		while (isEmptyDirectory(parent)) {
			parent.toFile().delete();
			parent = parent.getParent(); // this could be null in general, but won't stop the loop as this is not an empty directory
		}
	}

	private static boolean isEmptyDirectory(Path path) {
		if (Files.isDirectory(path)) {
			try (var entries = Files.list(path)) {
				// A listing failure counts as not empty, which stops the climb.
				return entries.findFirst().isEmpty();
			} catch (IOException ignored) {
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "ClientStorage{" +
			"directory=" + directory +
			'}';
	}
}
