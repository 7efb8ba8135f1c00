/*
 * Restores this client's cache of metadata and data hashes from a friend. start sends the friend a
 * metadata request and a hash listing request. The replies arrive in numbered parts through
 * gotMetadataResponse and gotHashesResponse. Each kind is buffered until its part count matches
 * the total that every reply carries; the whole set then replaces the local cache for that friend
 * and sets that kind's flag. A shared scheduler re-requests any unfinished kind after inactivity.
 * Once both flags are set, checkEventCompleted cancels that task and finishes the event.
 */
package ch.jaldania.client.services.restore.cache;

import ch.jaldania.client.services.application.NotificationService;
import ch.jaldania.client.services.backup.BackupService;
import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.db.EventHistoryStorage;
import ch.jaldania.client.services.db.LocalItemCache;
import ch.jaldania.client.services.db.dao.LocalItemCacheDAO;
import ch.jaldania.client.services.entities.backup.AbstractBackupEntity;
import ch.jaldania.client.services.entities.history.EventInHistory;
import ch.jaldania.client.services.events.AbstractEvent;
import ch.jaldania.client.services.events.Events;
import ch.jaldania.client.services.events.progress.RestoreCacheProgress;
import ch.jaldania.client.services.helpers.CompletionStageHelper;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;
import ch.jaldania.client.services.i18n.Translations;
import ch.jaldania.client.services.messages.AddMultipleMetadataMessage;
import ch.jaldania.client.services.messages.GetAllMetadataMessage;
import ch.jaldania.client.services.messages.ListDataMessage;
import ch.jaldania.common.clients.db.entities.Metadata;
import ch.jaldania.common.clients.db.entities.TransmissionStatus;
import ch.jaldania.common.models.user.UserInfo;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restores the local cache of metadata and data hashes stored at a friend
 */
public class RestoreCacheEvent extends AbstractEvent<RestoreCacheEvent> {

	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());


	/**
	 * Shared scheduler running the retry tasks of all restore cache events.
	 */
	private static final ScheduledExecutorService SCHEDULER = ThreadPoolHelper.newScheduler("restore-cache-event");


	private final UserInfo friend;
	/**
	 * Null until start schedules the retry task; checkEventCompleted reads it to cancel the task.
	 */
	@Nullable
	private volatile Future<?> retryTask;
	/**
	 * Time of the last response or request. The retry check compares it with now minus the
	 * inactivity timeout.
	 */
	private volatile Instant lastActivity;

	private final ConnectionFactory connectionFactory;
	private final LocalItemCache localItemCache;
	private final BackupService backupService;
	private final EventHistoryStorage eventHistoryStorage;
	private final NotificationService notificationService;
	private final Translations translations;
	/**
	 * Sent with every request; hasCorrelationId lets callers match incoming replies to this event.
	 */
	private final UUID correlationId;

	/**
	 * Part number to part contents. A repeated part number overwrites its entry, so the map size
	 * counts distinct parts.
	 */
	private final ConcurrentHashMap<Integer, List<Metadata>> receivedMetadataJunks = new ConcurrentHashMap<>();
	/**
	 * Set once all metadata are applied, so later retries no longer request metadata.
	 */
	private volatile boolean allMetadataReceived = false;
	private final ConcurrentHashMap<Integer, List<byte[]>> receivedHashesJunks = new ConcurrentHashMap<>();
	private volatile boolean allHashesReceived = false;

	/**
	 * The same progress object handed to the parent, kept here to mark the individual phases.
	 */
	private final RestoreCacheProgress phases;


	public RestoreCacheEvent(
			UserInfo friend,
			ConnectionFactory connectionFactory,
			LocalItemCache localItemCache,
			BackupService backupService,
			EventHistoryStorage eventHistoryStorage,
			NotificationService notificationService,
			Events events,
			Translations translations,
			UUID correlationId
	) {
		// Created before the super call so that one instance serves both as the parent's progress
		// and as this field.
		RestoreCacheProgress phases = new RestoreCacheProgress();
		super(phases);
		this.phases = phases;
		this.friend = friend;
		this.connectionFactory = connectionFactory;
		this.localItemCache = localItemCache;
		this.backupService = backupService;
		this.eventHistoryStorage = eventHistoryStorage;
		this.notificationService = notificationService;
		this.translations = translations;
		this.correlationId = correlationId;

		lastActivity = Instant.now();
		// Called last, once every field is assigned.
		postConstruct(events);
	}


	/**
	 * Runs on the scheduler thread. It is synchronized so it cannot clear the buffers while a
	 * response handler is filling or applying them.
	 */
	private synchronized void requestMissingDataIfInactive() {
		// Example with the one-hour timeout: activity 30 minutes ago is after now minus one hour,
		// so nothing is sent.
		if (lastActivity.isAfter(Instant.now().minus(getInactivityTimeout()))) {
			// Some data was received within the inactivity timeout
			return;
		}

		// lastActivity is not reset here, so the next scheduled run checks again.
		if (!connectionFactory.isReachable(friend.id())) {
			// Do not resend if the friend is not online
			return;
		}

		logger.warn("Restoring the cache from " + friend.mail() + " received no data for " + getInactivityTimeout()
				+ ", requesting the missing data again (got " + receivedMetadataJunks.size()
				+ " metadata parts and " + receivedHashesJunks.size() + " hash parts)");

		// Restart the inactivity timer for the new requests
		lastActivity = Instant.now();

		// Request missing data again, discarding the incomplete parts
		if (!allMetadataReceived) {
			// Dropping the partial parts means the size check counts only parts that arrive after
			// the new request.
			receivedMetadataJunks.clear();
			connectionFactory.sendAsync(new GetAllMetadataMessage(correlationId), friend);
		}
		if (!allHashesReceived) {
			receivedHashesJunks.clear();
			connectionFactory.sendAsync(new ListDataMessage(correlationId), friend);
		}
	}

	/**
	 * Package-private so tests can override it with a shorter timeout.
	 */
	@VisibleForTesting
	Duration getInactivityTimeout() {
		return Duration.ofHours(1);
	}


	public RestoreCacheEvent start() {
		lastActivity = Instant.now();
		// The first check runs one timeout after start, and later checks run one timeout after the
		// previous check ends.
		retryTask = SCHEDULER.scheduleWithFixedDelay(this::requestMissingDataIfInactive,
				getInactivityTimeout().toMillis(), getInactivityTimeout().toMillis(), TimeUnit.MILLISECONDS);

		CompletionStage<Void> sendingListDataRequest = connectionFactory.sendAsync(new ListDataMessage(correlationId), friend);
		CompletionStage<Void> sendingMetadataRequest = connectionFactory.sendAsync(new GetAllMetadataMessage(correlationId), friend);

		// thenRun only runs when the send completes normally, so a failed send leaves its waiting
		// phase unstarted.
		sendingListDataRequest.thenRun(() -> phases.waitForHashesListing().markStarted());
		sendingMetadataRequest.thenRun(() -> phases.waitForMetadataListing().markStarted());
		// The send phase is marked complete once the joined stage of both sends completes.
		CompletionStageHelper.join(List.of(
				sendingListDataRequest.toCompletableFuture(),
				sendingMetadataRequest.toCompletableFuture())
		).thenRun(() -> phases.sendRequest().markComplete());

		return this;
	}


	@Override
	public String getDescription(Translations translations) {
		return translations.get("eventRestoringCache");
	}

	@Override
	public Optional<Long> getFriend() {
		return Optional.of(friend.id());
	}

	@Override
	public Optional<UUID> getBackupConfiguration() {
		return Optional.empty();
	}


	public boolean isForFriend(UserInfo friend) {
		return friend.equals(this.friend);
	}

	public boolean hasCorrelationId(UUID correlationId) {
		return correlationId.equals(this.correlationId);
	}


	/**
	 * Synchronized so storing a part, checking the count and applying the result happen without
	 * interleaving. Example with a total of 3: parts 0 and 2 give a size of 2 and the handler
	 * waits; part 1 makes the size 3 and the whole set is applied.
	 */
	public synchronized void gotMetadataResponse(List<Metadata> metadata, UserInfo friend, int partNumber,
										 int totalNumberOfParts) {
		// marks activity was received
		lastActivity = Instant.now();

		// The first reply ends the waiting phase; later replies mark it again.
		phases.waitForMetadataListing().markComplete();

		// each response carries the total number of parts
		phases.receiveMetadata().setTotal(totalNumberOfParts);
		receivedMetadataJunks.put(partNumber, metadata);
		phases.receiveMetadata().increment();

		if (receivedMetadataJunks.size() == totalNumberOfParts) {
			// Aggregate all received parts
			Stream<Metadata> allMetadata = receivedMetadataJunks.values().stream()
					.flatMap(Collection::stream);

			// Apply the metadata to the local database
			Map<Metadata, AbstractBackupEntity> allMetadataDecrypted = decryptAll(allMetadata);
			// Only metadata that decryptAll could decrypt take part in the replacement.
			LocalItemCacheDAO.ReplacingMetadataResult resultOfMetadataReplacement = localItemCache.replaceAllByFriend(
					allMetadataDecrypted,
					friend,
					TransmissionStatus.TRANSMITTED,
					phases.applyMetadata()
			);

			// Metadata kept locally but missing at the friend are sent back to the friend
			Optional<List<Metadata>> backupConfigurationsToRestore = resultOfMetadataReplacement.backupConfigurationsToRestore();
			if (backupConfigurationsToRestore.isPresent()) {
				logger.info("While restoring we found some metadata locally we want to keep, sending "
						+ backupConfigurationsToRestore.get().size() + " to " + friend);
				connectionFactory.forceSend(new AddMultipleMetadataMessage(
								new ArrayList<>(backupConfigurationsToRestore.get())),
								friend);

				// This compares the count of removed metadata with the count applied. Example: 12
				// removed against 10 decrypted gives true. It is only evaluated when some metadata
				// are sent back.
				boolean mostMetadataWereDeleted = resultOfMetadataReplacement.removedMetadata() >= allMetadataDecrypted.size();
				if (mostMetadataWereDeleted) {
					// Record and notify that the backups at this friend were lost and will be recreated
					eventHistoryStorage.add(new EventInHistory(translations.get("backupsLostWillRecreateEventTitle"), friend, null));
					notificationService.showErrorNotification("backupsLostWillRecreate", friend.mail());
				}
			}

			logger.info("Restored/Updated all metadata from " + friend.mail());

			// Clean up all data that is no longer needed
			phases.deleteDanglingData().markStarted();
			// The phase is marked started and complete around the call, after the metadata
			// replacement.
			backupService.deleteDanglingData(friend, connectionFactory, localItemCache);
			phases.deleteDanglingData().markComplete();

			backupService.notifyBackupsChanged(localItemCache);

			allMetadataReceived = true;
			checkEventCompleted();
		}
	}


	/**
	 * Follows the same part-counting scheme as the metadata handler. Only this path calls
	 * markCacheRestored, once all hashes are applied.
	 */
	public synchronized void gotHashesResponse(List<byte[]> hashes, UserInfo friend, int partNumber,
											   int totalNumberOfParts) {
		// marks activity was received
		lastActivity = Instant.now();

		phases.waitForHashesListing().markComplete();

		// each response carries the total number of parts
		phases.receiveHashes().setTotal(totalNumberOfParts);
		receivedHashesJunks.put(partNumber, hashes);
		phases.receiveHashes().increment();

		if (receivedHashesJunks.size() == totalNumberOfParts) {
			// Aggregate all received parts
			Stream<byte[]> allHashes = receivedHashesJunks.values().stream()
					.flatMap(Collection::stream);

			// Apply the data to the local database
			localItemCache.replaceAllByFriend(allHashes, friend, TransmissionStatus.TRANSMITTED, phases.applyHashes());
			// This path marks the apply phase complete itself after the replacement returns.
			phases.applyHashes().markComplete();

			logger.info("Restored/Updated all hashes from " + friend.mail());

			localItemCache.markCacheRestored(friend);
			backupService.notifyBackupsChanged(localItemCache);

			allHashesReceived = true;
			checkEventCompleted();
		}
	}

	/**
	 * Both handlers call this, so the one that sets the second flag finishes the event.
	 */
	private synchronized void checkEventCompleted() {
		if (allHashesReceived && allMetadataReceived) {
			// Let's stop the retry task
			Future<?> retryTask = this.retryTask;
			if (retryTask != null) {
				// false lets a check that is already running complete without being interrupted.
				retryTask.cancel(false);
			}

			markFinished(this);
		}
	}


	/**
	 * decrypt yields an Optional, and empty results are dropped by flatMap. Collectors.toMap
	 * throws IllegalStateException if two equal metadata appear in the stream.
	 */
	private Map<Metadata, AbstractBackupEntity> decryptAll(Stream<Metadata> allMetadata) {
		return allMetadata
				.map(m -> localItemCache.decrypt(m)
						.map(d -> new AbstractMap.SimpleEntry<>(m, d)))
				.flatMap(Optional::stream)
				.collect(Collectors.toMap(
						AbstractMap.SimpleEntry::getKey,
						AbstractMap.SimpleEntry::getValue
				));
	}

}
