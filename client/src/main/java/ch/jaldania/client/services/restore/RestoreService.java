/*
 * Starts restores of backed-up items and refreshes the local cache of what each friend holds.
 * Cache refreshes and backups are coordinated per friend: a cache refresh waits for a running
 * backup, and a backup started here waits for a running cache refresh. When the service is
 * constructed, a background virtual thread refreshes the caches of recently updated friends that
 * have nothing cached. restoreData looks the item up in the local cache and fetches the friend
 * from the server. It then picks a target path, builds a task through restoreBackupItem and wraps
 * that task in a RestoreEvent.
 */
package ch.jaldania.client.services.restore;

import ch.jaldania.client.services.application.NotificationService;
import ch.jaldania.client.services.backup.BackupEvent;
import ch.jaldania.client.services.backup.BackupService;
import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.connectors.server.FriendService;
import ch.jaldania.client.services.connectors.server.implementations.FriendshipServerConnector;
import ch.jaldania.client.services.db.EventHistoryStorage;
import ch.jaldania.client.services.db.LocalItemCache;
import ch.jaldania.client.services.entities.backup.BackupConfiguration;
import ch.jaldania.client.services.entities.backup.BackupItem;
import ch.jaldania.client.services.entities.backup.File;
import ch.jaldania.client.services.entities.backup.Folder;
import ch.jaldania.client.services.entities.backup.Symlink;
import ch.jaldania.client.services.events.Events;
import ch.jaldania.client.services.events.progress.EventProgress;
import ch.jaldania.client.services.events.progress.EventProgressTree;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;
import ch.jaldania.client.services.i18n.Translations;
import ch.jaldania.client.services.restore.cache.RestoreCacheEvent;
import ch.jaldania.client.services.restore.data.RestoreEncryptedFileWithIvTask;
import ch.jaldania.client.services.restore.data.RestoreEncryptedFileWithoutIvTask;
import ch.jaldania.client.services.restore.data.RestoreFolderTask;
import ch.jaldania.client.services.restore.data.RestoreSymlinkTask;
import ch.jaldania.client.services.restore.data.RestoreTask;
import ch.jaldania.client.services.restore.data.RestoreTaskHelper;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.client.services.state.login.ServerAuthenticationToken;
import ch.jaldania.common.models.user.User;
import ch.jaldania.common.models.user.UserInfo;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAmount;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LoggedInInjector.EagerLoadOnLogin
public class RestoreService {

	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	/**
	 * How old the last cache restore must be before a non-forced restoreCache runs again.
	 */
	private static final TemporalAmount CACHE_RESTORE_MINIMUM_INTERVAL = Duration.ofDays(5);
	private final FriendshipServerConnector friendshipServerConnector;
	private final FriendService friendService;

	private final EventHistoryStorage eventHistoryStorage;

	private final NotificationService notificationService;
	private final Translations translations;

	public RestoreService(FriendshipServerConnector friendshipServerConnector, FriendService friendService, EventHistoryStorage eventHistoryStorage, NotificationService notificationService, LoggedInInjector injector, Translations translations) {
		this.friendshipServerConnector = friendshipServerConnector;
		this.friendService = friendService;
		this.eventHistoryStorage = eventHistoryStorage;
		this.notificationService = notificationService;
		this.translations = translations;

		// One-off executor: the submitted job shuts it down in finally, so the pool ends after
		// that single job, even when the job throws.
		ExecutorService executorService = ThreadPoolHelper.newVirtualThreadExecutor("missing-cache-restorer");
		executorService.submit(() -> {
			try {
				// Runs off the constructor thread, so building the service does not wait for
				// friend lookups and cache restores.
				restoreMissingCaches(injector);
			} catch (RuntimeException e) {
				logger.error("Could not restore the missing caches", e);
			} finally {
				executorService.shutdown();
			}
		});
	}

	@VisibleForTesting
	void restoreMissingCaches(LoggedInInjector injector) {
		LocalItemCache localItemCache = injector.getInstance(LocalItemCache.class);
		for (User friend : friendService.getConfirmedFriends()) {
			if (friend.getAddressesUpdatedTime().isAfter(ZonedDateTime.now().minusMonths(3)) && !localItemCache.hasAnythingFor(friend)) {
				this.restoreCache(friend.toUserInfo(), false, injector);
			}
		}
	}

	/**
	 * Returns the created event, or empty when the restore is skipped. It proceeds when forced,
	 * when no restore was ever recorded (empty maps to true), or when the last one is older than
	 * five days. For example, a last restore 6 days ago comes before now minus 5 days, so it
	 * proceeds; one 2 days ago is skipped. Even a forced call is skipped while the event system
	 * returns a RestoreCacheEvent for this friend.
	 */
	public Optional<RestoreCacheEvent> restoreCache(UserInfo friend, boolean force, LoggedInInjector injector) {
		LocalItemCache localItemCache = injector.getInstance(LocalItemCache.class);
		if (force || localItemCache.getLastCacheRestore(friend).map(RestoreService::isTimeToRestoreCacheAgain).orElse(true)) {
			Events events = injector.getInstance(Events.class);
			if (events.getMatchingEvents(RestoreCacheEvent.class, event -> event.isForFriend(friend)).findAny().isEmpty()) {
				logger.info("Start updating localItemCache at " + friend);
				ConnectionFactory connectionFactory = injector.getInstance(ConnectionFactory.class);
				BackupService backupService = injector.getInstance(BackupService.class);
				RestoreCacheEvent restoreCacheEvent = new RestoreCacheEvent(friend, connectionFactory, localItemCache, backupService, this.eventHistoryStorage, this.notificationService, events, this.translations, UUID.randomUUID());
				// The event is returned at once, even when its start is postponed behind a running
				// backup.
				startWhenNoBackupIsRunning(restoreCacheEvent, friend, events);
				return Optional.of(restoreCacheEvent);
			} else {
				logger.info("Not restoring cache for " + friend + " because there is already a restore in progress");
			}
		} else {
			// orElseThrow cannot throw here: this branch means force was false and the Optional
			// was present, because an empty one maps to true.
			logger.info("Not restoring cache for " + friend + " because last restore was at " + localItemCache.getLastCacheRestore(friend).orElseThrow());
		}
		return Optional.empty();
	}

	/**
	 * Starts the restore now, or, if a backup for the same friend is not yet done, checks again
	 * when that backup's result completes, whether it succeeded or failed. Because of the
	 * recursion, a backup that started in the meantime is waited for as well. Every matched
	 * BackupEvent must have a friend, or orElseThrow throws.
	 */
	private static void startWhenNoBackupIsRunning(RestoreCacheEvent restoreCacheEvent, UserInfo friend, Events events) {
		Optional<BackupEvent> runningBackup = events.getMatchingEvents(BackupEvent.class, backupEvent -> !backupEvent.getResult().isDone() && backupEvent.getFriend().orElseThrow() == friend.id()).findAny();
		if (runningBackup.isPresent()) {
			logger.info("Postponing updating localItemCache at " + friend + " until the running backup is finished");
			runningBackup.get().getResult().whenComplete((result, e) -> startWhenNoBackupIsRunning(restoreCacheEvent, friend, events));
		} else {
			restoreCacheEvent.start();
		}
	}

	private static boolean isTimeToRestoreCacheAgain(LocalDateTime lastCacheRestore) {
		// Strictly older than the interval; a restore exactly five days old does not yet qualify.
		return lastCacheRestore.isBefore(LocalDateTime.now().minus(CACHE_RESTORE_MINIMUM_INTERVAL));
	}

	/**
	 * Returns true once the task and its event exist, not when the restore finishes. Returns false
	 * when the item is not in the local cache, when the server returns no such friend (this case
	 * is not logged), or when building the task throws.
	 */
	public boolean restoreData(UUID itemUuid, long friendId, Path target, LoggedInInjector injector) {
		Optional<BackupItem> item = injector.getInstance(LocalItemCache.class).getDecrypted(itemUuid, BackupItem.class);
		if (item.isPresent()) {
			Optional<User> friend = this.friendshipServerConnector.getFriend(friendId, injector.getInstance(ServerAuthenticationToken.class).get());
			if (friend.isPresent()) {
				try {
					EventProgress eventProgress = new EventProgress();
					// The progress tree goes into the task construction; indexing is marked
					// complete only after restoreBackupItem returns.
					RestoreTask restoreTask = restoreBackupItem(friend.get().toUserInfo(), item.get(), adjustTarget(target, item.get()), eventProgress.getTree(), injector);
					eventProgress.markIndexingComplete();
					// The event registers itself with the event system in its constructor, so the
					// reference is not kept.
					new RestoreEvent(item.get().getName(), friend.get().toUserInfo(), restoreTask, injector.getInstance(Events.class), eventProgress);
					return true;
				} catch (IOException | RuntimeException e) {
					logger.error("Could not restore " + itemUuid + " to " + target, e);
					return false;
				}
			}
		} else {
			logger.error("Could not restore " + itemUuid + ", it is not in the local cache");
		}
		return false;
	}

	/**
	 * Redirects a folder restore aimed at an existing, non-empty directory into a subdirectory
	 * named after the item. If that path exists, suffixes from RestoreTaskHelper are tried until
	 * one is free. For example, folder "Docs" into a non-empty "/home/u" becomes "/home/u/Docs",
	 * or a suffixed name if "/home/u/Docs" exists. Files, symlinks and empty or absent targets
	 * keep the suggested path.
	 */
	private Path adjustTarget(Path suggestedTarget, BackupItem backupItem) {
		if (backupItem instanceof Folder && suggestedTarget.toFile().isDirectory()) {
			boolean containsFiles = false;
			// A read error leaves containsFiles false, so the folder is then restored straight
			// into the suggested directory.
			try (DirectoryStream<Path> filesInTarget = Files.newDirectoryStream(suggestedTarget)) {
				containsFiles = filesInTarget.iterator().hasNext();
			} catch (IOException e) {
				// ignore, we just attempt a restore
				logger.warn("Problem reading suggested target directory", e);
			}

			if (containsFiles) {
				Path newSuggestedTarget = RestoreTaskHelper.resolveWithinDirectory(suggestedTarget, backupItem.getName());
				// Each pass builds a fresh candidate from the original directory and a new suffix.
				// The loop ends at the first path that does not exist.
				while (newSuggestedTarget.toFile().exists()) {
					newSuggestedTarget = RestoreTaskHelper.resolveWithinDirectory(suggestedTarget, backupItem.getName() + RestoreTaskHelper.getFilenameAdaptionSuffix());
				}
				return newSuggestedTarget;
			}
		}
		return suggestedTarget;
	}

	/**
	 * Picks the task by item type. Level-2-encrypted files get the with-IV task and other files
	 * the without-IV task. Folders and symlinks get their own tasks, and the symlink task is given
	 * no friend. Any other BackupItem subtype throws IllegalStateException.
	 */
	public static RestoreTask restoreBackupItem(UserInfo friend, BackupItem item, Path target, EventProgressTree progressTree, LoggedInInjector injector) throws IOException {
		switch (item) {
			case File file -> {
				if (file.isLevel2Encrypted()) {
					return new RestoreEncryptedFileWithIvTask(file, friend, target, progressTree, injector);
				} else {
					return new RestoreEncryptedFileWithoutIvTask(file, friend, target, progressTree, injector);
				}
			}
			case Folder folder -> {
				return new RestoreFolderTask(folder, friend, target, progressTree, injector);
			}
			case Symlink symlink -> {
				return new RestoreSymlinkTask(symlink, target, progressTree, injector);
			}
			default ->
				throw new IllegalStateException("" + item + " has an unknown type " + item.getClass().getName());
		}
	}

	/**
	 * Runs the action for each confirmed friend that the connection factory reports as reachable,
	 * passing the shared LocalItemCache. Unreachable friends are only logged at debug level.
	 */
	private void runIfFriendIsReachable(LoggedInInjector injector, BiConsumer<User, LocalItemCache> whenConnected) {
		LocalItemCache localItemCache = injector.getInstance(LocalItemCache.class);
		ConnectionFactory connectionFactory = injector.getInstance(ConnectionFactory.class);

		for (User friend : this.friendService.getConfirmedFriends()) {
			if (connectionFactory.isReachable(friend)) {
				whenConnected.accept(friend, localItemCache);
			} else {
				logger.debug("skipping action for {} (not connected)", friend);
			}
		}
	}

	/**
	 * Hands off to BackupService unless a cache restore for the configuration's friend is not yet
	 * done. In that case it calls itself again when that restore completes, so a cache restore
	 * started in the meantime is waited for too. Every matched event must have a friend, or
	 * orElseThrow throws.
	 */
	public void startBackup(BackupConfiguration backupConfiguration, LoggedInInjector injector) {
		Optional<RestoreCacheEvent> runningCacheRestore = injector.getInstance(Events.class).getMatchingEvents(RestoreCacheEvent.class, event -> !event.getResult().isDone() && event.getFriend().orElseThrow() == backupConfiguration.getFriend()).findAny();
		if (runningCacheRestore.isPresent()) {
			logger.info("Postponing backup for " + backupConfiguration + " until the running cache restore is finished");
			runningCacheRestore.get().getResult().whenComplete((event, e) -> startBackup(backupConfiguration, injector));
		} else {
			injector.getInstance(BackupService.class).startBackup(backupConfiguration, injector);
		}
	}

	public void updateCaches(LoggedInInjector injector) {
		// Non-forced, so each reachable friend still passes the five-day rule and the check for an
		// existing event in restoreCache.
		runIfFriendIsReachable(injector, (friend, cache) -> this.restoreCache(friend.toUserInfo(), false, injector));
	}

	/**
	 * Builds the service from collaborators injected into the factory plus the types it lists as
	 * prerequisites.
	 */
	@Dependent
	public static class Factory implements LoggedInObjectFactory<RestoreService> {

		private final FriendshipServerConnector friendshipServerConnector;
		private final NotificationService notificationService;
		private final Translations translations;

		@Inject
		public Factory(FriendshipServerConnector friendshipServerConnector, NotificationService notificationService, Translations translations) {
			this.friendshipServerConnector = friendshipServerConnector;
			this.notificationService = notificationService;
			this.translations = translations;
		}

		@Override
		public Set<Class<?>> getPreRequiredTypes() {
			// build fetches each of these from preRequiredTypes, so all three must be available
			// before it is called.
			return Set.of(LoggedInInjector.class, FriendService.class, EventHistoryStorage.class);
		}

		@Override
		public RestoreService build(PreRequiredTypes preRequiredTypes) {
			return new RestoreService(this.friendshipServerConnector, preRequiredTypes.getRequiredType(FriendService.class), preRequiredTypes.getRequiredType(EventHistoryStorage.class), this.notificationService, preRequiredTypes.getRequiredType(LoggedInInjector.class), this.translations);
		}
	}
}
