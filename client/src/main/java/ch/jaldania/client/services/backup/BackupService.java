/*
 * Manages backups of local directories to friends, and the backup data that friends store on this
 * device. Starting a backup first checks the event system for a running BackupEvent of the same
 * configuration. If there is none, it builds a new event with its own BackupTransmitter and the
 * shared virtual-thread executor, then turns the event's result into history entries,
 * notifications and a refresh of the cached configuration views. Adding and deleting
 * configurations send metadata messages to the friend and wait for them before changing the
 * LocalItemCache. Deletion also removes dangling metadata and data hashes in size-limited chunks.
 * Per-user instances are built by the nested Factory, which passes in the per-user friend, event
 * and history services.
 */
package ch.jaldania.client.services.backup;

import ch.jaldania.client.services.application.NotificationService;
import ch.jaldania.client.services.backup.deleter.DanglingData;
import ch.jaldania.client.services.backup.deleter.DanglingDataDetector;
import ch.jaldania.client.services.backup.transmission.BackupDataFactory;
import ch.jaldania.client.services.backup.transmission.BackupTransmitter;
import ch.jaldania.client.services.config.CrowConfigurationService;
import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.connectors.server.FriendService;
import ch.jaldania.client.services.connectors.server.implementations.FriendshipServerConnector;
import ch.jaldania.client.services.db.ClientStorage;
import ch.jaldania.client.services.db.ClientStoragePool;
import ch.jaldania.client.services.db.EventHistoryStorage;
import ch.jaldania.client.services.db.LocalItemCache;
import ch.jaldania.client.services.encryption.EncryptionService;
import ch.jaldania.client.services.entities.backup.AbstractBackupEntity;
import ch.jaldania.client.services.entities.backup.BackupConfiguration;
import ch.jaldania.client.services.entities.backup.BackupExecution;
import ch.jaldania.client.services.entities.history.EventInHistory;
import ch.jaldania.client.services.events.Events;
import ch.jaldania.client.services.helpers.CrowCompletableFuture;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;
import ch.jaldania.client.services.helpers.WhenChanged;
import ch.jaldania.client.services.i18n.Translations;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.messages.AddMultipleMetadataMessage;
import ch.jaldania.client.services.messages.DeleteMetadataAndDataMessage;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.client.services.state.login.ServerAuthenticationToken;
import ch.jaldania.client.viewmodels.BackupConfigurationView;
import ch.jaldania.client.viewmodels.BackupExecutionView;
import ch.jaldania.common.clients.db.entities.Metadata;
import ch.jaldania.common.clients.db.entities.TransmissionStatus;
import ch.jaldania.common.models.user.User;
import ch.jaldania.common.models.user.UserInfo;
import ch.jaldania.common.services.Constants;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

import java.lang.invoke.MethodHandles;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupService implements FriendService.FriendDeletionObserver {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Extra bytes that may be added around each entry when it is wrapped for sending.
     */
    private static final int POTENTIAL_WRAPPER_DATA_BYTE_COUNT = 4;

    private static final int UUID_BYTE_COUNT = 16;
    /**
     * These are estimated sizes used for chunking. A metadata id always counts as 16 UUID bytes
     * plus 4 wrapper bytes, so 20, whatever the UUID value. A data hash counts its own length plus
     * 4, so a 32-byte hash counts as 36.
     */
    private static final Function<UUID, Integer> GET_METADATA_SIZE = uuid -> UUID_BYTE_COUNT + POTENTIAL_WRAPPER_DATA_BYTE_COUNT;
    private static final Function<byte[], Integer> GET_DATA_HASH_SIZE = dataHash -> dataHash.length + POTENTIAL_WRAPPER_DATA_BYTE_COUNT;

    private final FriendService friendService;
    private final Events eventSystem;
    /**
     * Caches the result of getBackups per LocalItemCache. Every change to configurations or
     * executions must call valueChanged, through notifyBackupsChanged or deleteBackup, so that
     * getBackupsWhenChangedWithETag can hand out the new list instead of a stale one.
     */
    private final WhenChanged<LocalItemCache, List<BackupConfigurationView>> cachedBackups = new WhenChanged<>(this::getBackups);
    private final BackupDataFactory backupDataFactory;
    private final NotificationService notificationService;
    private final EventHistoryStorage eventHistoryStorage;
    private final CrowConfigurationService crowConfigurationService;
    private final Translations translations;
    private final FriendshipServerConnector friendshipServerConnector;
    private final ShutdownService shutdownService;
    private final ExecutorService executor;

    public BackupService(FriendService friendService, Events eventSystem, BackupDataFactory backupDataFactory,
                         NotificationService notificationService, EventHistoryStorage eventHistoryStorage,
                         CrowConfigurationService crowConfigurationService, Translations translations,
                         FriendshipServerConnector friendshipServerConnector, ShutdownService shutdownService) {
        this.friendService = friendService;
        this.eventSystem = eventSystem;
        this.backupDataFactory = backupDataFactory;
        this.notificationService = notificationService;
        this.eventHistoryStorage = eventHistoryStorage;
        this.crowConfigurationService = crowConfigurationService;
        this.translations = translations;
        this.friendshipServerConnector = friendshipServerConnector;
        this.shutdownService = shutdownService;
        // Backups run on virtual threads named for this service, and every backup started here
        // shares this one executor.
        this.executor = ThreadPoolHelper.newVirtualThreadExecutor("backup-service");
        // The executor is stopped with shutdownNow on application shutdown, which interrupts
        // running backups instead of waiting for them to finish.
        shutdownService.onShutdown(executor::shutdownNow);
    }

    /**
     * Tries to start a backup with the given backup configuration. If there is an existing backup running for that
     * configuration this method does nothing.
     *
     * @param backupConfiguration The backup configuration to start a backup for.
     * @param injector            The injector of the user that initiated the backup.
     */
    public void startBackup(BackupConfiguration backupConfiguration, LoggedInInjector injector) {
        Optional<BackupEvent> backupRunning = getRunningBackup(backupConfiguration);
        if (backupRunning.isEmpty()) {
            var friendId = backupConfiguration.getFriend();
            var optionalFriend = friendService.findFriend(friendId);
            logger.info("Starting new backup for " + backupConfiguration);
            // A configuration whose friend is not found among the friends is rejected with
            // IllegalArgumentException. The "Starting" log line above has already been written by
            // that point.
            var friend = optionalFriend.orElseThrow(() -> new IllegalArgumentException("BackupConfiguration " +
                                                                                       backupConfiguration.getId() + " references friend " + friendId + " but they are not friends"));

            // Each backup gets a fresh BackupTransmitter bound to the initiating user's injector,
            // while the executor is shared across backups.
            var backupEvent = new BackupEvent(backupConfiguration, friend.toUserInfo(),
                    new BackupTransmitter(backupDataFactory, shutdownService, injector), crowConfigurationService,
                    translations, shutdownService, injector, executor);
            // The handler built by backupComplete runs once the event's result is available.
            // startBackup itself returns without waiting.
            backupEvent.getResult().thenAccept(backupComplete(backupConfiguration, friend, injector));
        }
    }

    private Consumer<BackupEventResult> backupComplete(BackupConfiguration backupConfiguration, User friend, LoggedInInjector injector) {
        return result -> {
            if (result.isSuccess()) {
                // A successful result must carry its BackupExecution, or orElseThrow fails the
                // handler. The cache is refreshed first so that the new execution and due date
                // appear in the views.
                var backupExecution = result.getBackupExecution().orElseThrow();
                notifyBackupsChanged(injector.getInstance(LocalItemCache.class));
                // The duration is counted in whole seconds between start and finish, for example
                // 10:00:00 to 10:02:30 logs 150s.
                logger.info("Successfully finished backup for " + backupConfiguration +
                            ", transmitted an increment of " + backupExecution.getTotalIncrementBytes() +
                            "B of a total size of " + backupExecution.getTotalBackupBytes() + "B in " +
                            backupExecution.getStartedTime().until(backupExecution.getFinishedTime(), ChronoUnit.SECONDS) + "s");

                injector.getInstance(EventHistoryStorage.class)
                        .add(new EventInHistory(translations.get("backupSuccessfulEventTitle"), friend.toUserInfo(), backupConfiguration));
                var localItemCache = injector.getInstance(LocalItemCache.class);
                // The notification names the backup by its shortest unique path suffix among all
                // configured roots. For example, it shows "a/docs" when both /home/a/docs and
                // /home/b/docs are configured.
                notificationService.showInfoNotification("backupSuccessful",
                        calculateDisplayName(Paths.get(backupConfiguration.getBackupRoot()),
                                localItemCache.getBackupConfigurations().stream().map(c -> Paths.get(c.getBackupRoot())).toList()),
                        friend.getMail());
            } else {
                logError(backupConfiguration, result);
                // If there is a user message, it is wrapped as " (message)" for the history title
                // and as ": message" for the error notification. Without one, both get an empty
                // string.
                injector.getInstance(EventHistoryStorage.class)
                        .add(new EventInHistory(
                                    translations.get("backupFailedEventTitle",
                                            result.getUserMessage().map(message -> " (" + message + ")").orElse("")),
                                    friend.toUserInfo(), backupConfiguration));
                notificationService.showErrorNotification("backupFailed", backupConfiguration.getBackupRoot(),
                        friend.getMail(), result.getUserMessage().map(message -> ": " + message).orElse(""));
            }
        };
    }

    /**
     * Logs the stack trace only when the result carries an exception, and the plain message
     * otherwise.
     */
    private static void logError(BackupConfiguration backupConfiguration, BackupEventResult result) {
        var errorMessage = "Backup failed for " + backupConfiguration +
                            result.getUserMessage().map(message -> ": " + message).orElse("");
        var exception = result.getException();
        if (exception.isPresent()) {
            logger.error(errorMessage, exception.get());
        } else {
            logger.error(errorMessage);
        }
    }

    /**
     * Looks in the event system for a BackupEvent whose configuration id equals this one. Any
     * BackupEvent checked without a configuration id makes orElseThrow raise
     * NoSuchElementException.
     */
    private Optional<BackupEvent> getRunningBackup(BackupConfiguration backupConfiguration) {
        return eventSystem.getMatchingEvents(BackupEvent.class,
                backupEvent -> backupEvent.getBackupConfiguration().orElseThrow().equals(backupConfiguration.getId())
            ).findAny();
    }

    public Optional<BackupConfiguration> getBackupConfiguration(UUID backupConfigurationUuid, LocalItemCache localItemCache) {
        return localItemCache.getDecrypted(backupConfigurationUuid, BackupConfiguration.class);
    }

    /**
     * Builds one view per configuration from the decrypted configurations and executions in the
     * cache. Executions are grouped by configuration id once, so each configuration looks up its
     * own list instead of scanning all executions. A configuration without executions gets an
     * empty list.
     */
    public List<BackupConfigurationView> getBackups(LocalItemCache localItemCache) {
        var backupConfigurations = localItemCache.getBackupConfigurations();
        var backupExecutions = localItemCache.getBackupExecutions();
        Map<UUID, List<BackupExecution>> backupExecutionsByConfiguration = backupExecutions.stream().collect(Collectors.groupingBy(BackupExecution::getBackupConfigurationId));
        List<Path> allBackupRoots = backupConfigurations.stream().map(config -> Paths.get(config.getBackupRoot())).toList();
        return backupConfigurations.stream().map(backupConfiguration -> {
            List<BackupExecution> backupExecutionsForConfiguration = backupExecutionsByConfiguration.getOrDefault(backupConfiguration.getId(), Collections.emptyList());
            // The latest execution is the one with the greatest start time, and it drives the due
            // date. With no execution, or a latest one without a finish time, the due date falls
            // back to now, so the backup shows as due at once.
            var latestExecution = backupExecutionsForConfiguration.stream().max(Comparator.comparing(BackupExecution::getStartedTime));
            List<BackupExecutionView> backupExecutionViews = backupExecutionsForConfiguration.stream()
                    .map(backupExecution -> new BackupExecutionView(backupExecution.getId(),
                            backupExecution.getBackupConfigurationId(), backupExecution.getStartedTime(),
                            backupExecution.getFinishedTime(), backupExecution.getRootFolderId()))
                    .sorted(Comparator.comparing(BackupExecutionView::finishedTime,
                                    Comparator.nullsFirst(Comparator.<java.time.LocalDateTime>naturalOrder()))
                            .thenComparing(BackupExecutionView::id))
                    .toList();
            return new BackupConfigurationView(backupConfiguration.getId(), backupConfiguration.getBackupRoot(),
                backupConfiguration.getFriend(), getBackupDueDate(latestExecution).orElseGet(ZonedDateTime::now),
                calculateDisplayName(Paths.get(backupConfiguration.getBackupRoot()), allBackupRoots), backupExecutionViews);
        }).toList();
    }

    // A backup is due one day after the last execution finished.
    public static Optional<ZonedDateTime> getBackupDueDate(Optional<BackupExecution> backupExecution) {
        // An empty Optional passes through, and Optional.map also yields empty when the finish
        // time is null.
        return backupExecution.map(BackupExecution::getFinishedTime).map(finishedTime -> finishedTime.plusDays(1));
    }

    /**
     * Returns the shortest trailing part of backupRoot that no other distinct root also ends with.
     * Tracing /home/a/docs among /home/a/docs and /home/b/docs: one segment, "docs", ends both
     * roots for two finds; two segments, "a/docs", ends only one, so "a/docs" is returned. The
     * loop stops before the full name count, so a one-segment root, or one whose suffixes all
     * clash, falls back to the full path.
     */
    static String calculateDisplayName(Path backupRoot, Collection<Path> allBackups) {
        // Identical roots collapse into one entry here, so two configurations for the same
        // directory don't count as a clash with each other and both get the one-segment name.
        HashSet<Path> allUniqueBackupPaths = new HashSet<>(allBackups);
        for (int segmentsRequired = 1;segmentsRequired < backupRoot.getNameCount();segmentsRequired++) {
            Path segmentsSugested = backupRoot.subpath(backupRoot.getNameCount() - segmentsRequired, backupRoot.getNameCount());
            if (!containsPathSegmentMultipleTimes(segmentsSugested, allUniqueBackupPaths)) {
                return segmentsSugested.toString();
            }
        }
        return backupRoot.toString(); // Fallback to full path - not unique but all points we could consider were not unique anyway.
    }

    private static boolean containsPathSegmentMultipleTimes(Path expectedPathSegments, Collection<Path> allBackupPaths) {
        int finds = 0;
        for (Path backup: allBackupPaths) {
            // Path.endsWith compares whole name elements, so "docs" matches /x/docs but not
            // /x/mydocs.
            if (backup.endsWith(expectedPathSegments)) {
                finds++;
            }
        }
        // One find is normally the root itself, so more than one means the suffix is ambiguous.
        return finds > 1;
    }

    /**
     * Returns the current views through the WhenChanged cache, which uses the caller's eTag to
     * decide whether there is a newer value. Failures are only logged, and
     * Constants.MAX_CONNECTION_DURATION is passed on as the duration.
     */
    public CompletableFuture<WhenChanged.Entry<List<BackupConfigurationView>>> getBackupsWhenChangedWithETag(LocalItemCache localItemCache,
                                                                                                             Optional<String> eTag) {
        return cachedBackups.getValueIfChanged(localItemCache, eTag,
                ex -> logger.error("Could not list backups when it changes", ex), Constants.MAX_CONNECTION_DURATION);
    }

    public Optional<AbstractBackupEntity> getBackupNode(UUID nodeId, LocalItemCache localItemCache) {
        return localItemCache.getDecrypted(nodeId, AbstractBackupEntity.class);
    }

    /**
     * The new configuration gets a random id and is encrypted into metadata. The blocking join on
     * the send comes before the cache write, so the local entry is marked TRANSMITTED only after
     * the send call has returned.
     */
    public BackupConfiguration addBackup(String directory, LoggedInInjector injector, UserInfo friend) {
        var backupConfiguration = new BackupConfiguration(UUID.randomUUID(), directory, friend.id());
        var connectionFactory = injector.getInstance(ConnectionFactory.class);
        var localItemCache = injector.getInstance(LocalItemCache.class);
        Metadata metadata = backupDataFactory.createMetadata(backupConfiguration, injector.getInstance(EncryptionService.class));
        connectionFactory.forceSend(new AddMultipleMetadataMessage(new ArrayList<>(List.of(metadata))), friend).join();
        localItemCache.add(metadata, friend, TransmissionStatus.TRANSMITTED);
        notifyBackupsChanged(localItemCache);
        // History goes to this service's own EventHistoryStorage, whereas backupComplete looks it
        // up from the injector.
        eventHistoryStorage.add(new EventInHistory(translations.get("backupAddedEventTitle"), friend, backupConfiguration));
        return backupConfiguration;
    }

    public void deleteBackup(BackupConfiguration backupConfiguration, LoggedInInjector injector) {
        var connectionFactory = injector.getInstance(ConnectionFactory.class);
        // The friend is looked up from the friendship server with the user's authentication token.
        // orElseThrow aborts the deletion if the server returns no friend.
        var friend = friendshipServerConnector.getFriend(backupConfiguration.getFriend(), injector.getInstance(ServerAuthenticationToken.class).get()).orElseThrow();
        deleteBackup(backupConfiguration, friend.toUserInfo(), connectionFactory, injector.getInstance(LocalItemCache.class));
    }

    /**
     * Deletes each cached configuration whose friend id matches, one after another, each with its
     * own blocking sends.
     */
    public void deleteAllBackupsAtFriend(User friend, LoggedInInjector injector) {
        var connectionFactory = injector.getInstance(ConnectionFactory.class);
        var localItemCache = injector.getInstance(LocalItemCache.class);
        localItemCache.getBackupConfigurations().stream()
                .filter(backupConfiguration -> backupConfiguration.getFriend() == friend.getId())
                .forEach(backupConfiguration -> deleteBackup(backupConfiguration, friend.toUserInfo(), connectionFactory, localItemCache));
    }

    /**
     * The order matters. The friend deletes the configuration metadata first. Dangling data is
     * then computed while the local cache still holds the configuration. Only after that is the
     * configuration removed locally and the views marked changed.
     */
    private void deleteBackup(BackupConfiguration backupConfiguration, UserInfo friend, ConnectionFactory connectionFactory, LocalItemCache localItemCache) {
        connectionFactory.forceSend(new DeleteMetadataAndDataMessage(List.of(backupConfiguration.getId()), Collections.emptyList()), friend).join();
        deleteDanglingData(backupConfiguration, friend, connectionFactory, localItemCache);
        localItemCache.deleteAll(List.of(backupConfiguration.getId()), List.of(), friend);
        cachedBackups.valueChanged(localItemCache);
    }

    private static void deleteDanglingData(BackupConfiguration backupConfiguration, UserInfo friend, ConnectionFactory connectionFactory, LocalItemCache localItemCache) {
        var danglingData = new DanglingDataDetector(localItemCache).calculate(friend, backupConfiguration);
        sendInJunks(friend, danglingData, connectionFactory);
    }

    /**
     * Does the same clean-up as the private variant, but the detector is not limited to one
     * configuration.
     */
    public void deleteDanglingData(UserInfo friend, ConnectionFactory connectionFactory, LocalItemCache localItemCache) {
        var danglingData = new DanglingDataDetector(localItemCache).calculate(friend);
        sendInJunks(friend, danglingData, connectionFactory);
    }

    /**
     * The lists are split into chunks using the estimated sizes above. When each list fits into
     * one chunk and their sum stays within getMaxJunkSizeInBytes, one combined message is sent.
     * For example, 10 ids (200 bytes) plus 5 hashes of 32 bytes (180 bytes) make 380 bytes.
     * Otherwise sendJunks sends every chunk on its own.
     */
    private static void sendInJunks(UserInfo friend, DanglingData danglingData, ConnectionFactory connectionFactory) {
        var junksOfMetadata = connectionFactory.splitInSendableJunks(danglingData.getMetadataIds(), GET_METADATA_SIZE);
        var junksOfDataHashes = connectionFactory.splitInSendableJunks(danglingData.getDataHashes(), GET_DATA_HASH_SIZE);
        // Checking each list alone is not enough, because two lists that each fit one chunk may
        // still exceed the limit together.
        if (junksOfMetadata.size() == 1 && junksOfDataHashes.size() == 1) {
            var junkOfMetadata = junksOfMetadata.getFirst();
            var junkOfDataHashes = junksOfDataHashes.getFirst();
            int junkOfMetadataBytes = junkOfMetadata.stream().mapToInt(GET_METADATA_SIZE::apply).sum();
            int junkOfDataHashesBytes = junkOfDataHashes.stream().mapToInt(GET_DATA_HASH_SIZE::apply).sum();
            // Both fit into a single message, so send them together
            if (junkOfMetadataBytes + junkOfDataHashesBytes <= connectionFactory.getMaxJunkSizeInBytes()) {
                connectionFactory.forceSend(new DeleteMetadataAndDataMessage(junkOfMetadata, junkOfDataHashes), friend).join();
                return;
            }
        }
        sendJunks(friend, junksOfMetadata, junksOfDataHashes, connectionFactory);
    }

    /**
     * All sends are started before any join, so the messages are in flight together, and the
     * method returns only after every one has completed. Each message carries one kind of entry
     * and an empty list for the other.
     */
    private static void sendJunks(UserInfo friend, List<ArrayList<UUID>> junksOfMetadata, List<ArrayList<byte[]>> junksOfDataHashes, ConnectionFactory connectionFactory) {
        List<CrowCompletableFuture<Void>> ret = new ArrayList<>();
        for (var junkOfMetadata: junksOfMetadata) {
            ret.add(connectionFactory.forceSend(new DeleteMetadataAndDataMessage(junkOfMetadata, new ArrayList<>(0)), friend));
        }
        for (var junkOfDataHashes: junksOfDataHashes) {
            ret.add(connectionFactory.forceSend(new DeleteMetadataAndDataMessage(new ArrayList<>(0), junkOfDataHashes), friend));
        }
        ret.forEach(CrowCompletableFuture::join);
    }

    /**
     * Removes everything this friend stored on this device: all datablocks first, then all
     * metadata. It then recalculates the used disk space so the stored figure reflects the
     * removals.
     */
    public void deleteAllBackupsOfFriend(User friend, ClientStoragePool clientStoragePool) {
        var clientStorage = clientStoragePool.getInstanceFor(friend.toUserInfo());
        clientStorage.deleteDatablocks(clientStorage.getAllDatablockHashes());
        clientStorage.deleteMetadata(clientStorage.getAllMetadataIds());
        clientStorage.recalculateUsedDiskSpaceBytes();
    }

    /**
     * Runs before a friend is removed. It first deletes our backups held by the friend, which
     * needs messages sent to them, and then wipes what the friend stored here.
     */
    @Override
    public void beforeFriendDeletion(User friend, LoggedInInjector injector) {
        deleteAllBackupsAtFriend(friend, injector);
        deleteAllBackupsOfFriend(friend, injector.getInstance(ClientStoragePool.class));
    }

    /**
     * Marks the cached views of this cache as changed so that getBackupsWhenChangedWithETag can
     * hand out the new list.
     */
    public void notifyBackupsChanged(LocalItemCache localItemCache) {
        cachedBackups.valueChanged(localItemCache);
    }

    /**
     * This class is used to instantiate a BackupService instance for a specific user.
     */
    @Dependent
    public static class Factory implements LoggedInObjectFactory<BackupService> {
        private final BackupDataFactory backupDataFactory;
        private final NotificationService notificationService;
        private final CrowConfigurationService crowConfigurationService;
        private final FriendshipServerConnector friendshipServerConnector;
        private final ShutdownService shutdownService;
        private final Translations translations;

        @Inject
        public Factory(BackupDataFactory backupDataFactory, NotificationService notificationService,
                       CrowConfigurationService crowConfigurationService,
                       FriendshipServerConnector friendshipServerConnector, ShutdownService shutdownService,
                       Translations translations) {
            this.backupDataFactory = backupDataFactory;
            this.notificationService = notificationService;
            this.crowConfigurationService = crowConfigurationService;
            this.friendshipServerConnector = friendshipServerConnector;
            this.shutdownService = shutdownService;
            this.translations = translations;
        }

        /**
         * These per-user services must exist before build is called, and build reads them from
         * preRequiredTypes. The other dependencies are the instances injected into this factory.
         */
        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            return Set.of(FriendService.class, Events.class, EventHistoryStorage.class);
        }

        @Override
        public BackupService build(LoggedInObjectFactory.PreRequiredTypes preRequiredTypes) {
            return new BackupService(
                preRequiredTypes.getRequiredType(FriendService.class),
                preRequiredTypes.getRequiredType(Events.class),
                backupDataFactory,
                notificationService,
                preRequiredTypes.getRequiredType(EventHistoryStorage.class),
                crowConfigurationService,
                translations,
                friendshipServerConnector,
                shutdownService);
        }

    }
}
