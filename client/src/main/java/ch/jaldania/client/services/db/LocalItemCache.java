/*
 * Keeps a per-user local cache of encrypted backup metadata and datablocks, grouped by friend, in
 * an H2 database behind LocalItemCacheStorage. Each public operation is one storage call: get for
 * reads, write or writeWithReturn for changes, each handing a LocalItemCacheDAO to the lambda.
 * Stored metadata is turned back into backup entities by splitting its bytes with MetadataMapper,
 * decrypting them with EncryptionService, and building the entity with BackupEntityCreator.
 * Entries that fail to decrypt are logged and skipped rather than failing the whole read. The
 * storage is closed on logout and also registered with ShutdownService.
 */
package ch.jaldania.client.services.db;

import ch.jaldania.client.services.db.dao.LocalItemCacheDAO;
import ch.jaldania.client.services.encryption.EncryptionService;
import ch.jaldania.client.services.entities.backup.AbstractBackupEntity;
import ch.jaldania.client.services.entities.backup.BackupConfiguration;
import ch.jaldania.client.services.entities.backup.BackupEntityCreator;
import ch.jaldania.client.services.entities.backup.BackupExecution;
import ch.jaldania.client.services.events.progress.MetadataReplacementPhases;
import ch.jaldania.client.services.events.progress.PhasedProgress;
import ch.jaldania.client.services.helpers.CollectionHelper;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.client.services.state.login.LoggedInUser;
import ch.jaldania.common.clients.db.entities.Datablock;
import ch.jaldania.common.clients.db.entities.Metadata;
import ch.jaldania.common.clients.db.entities.TransmissionStatus;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.models.user.User;
import ch.jaldania.common.models.user.UserInfo;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

import java.lang.invoke.MethodHandles;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.jetbrains.annotations.TestOnly;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalItemCache implements LoggedInInjector.OnLogout {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final EncryptionService encryptionService;
    private final BackupEntityCreator backupEntityCreator = new BackupEntityCreator();
    private final MetadataMapper metadataMapper = new MetadataMapper();
    private final LocalItemCacheStorage storage;

    public LocalItemCache(LoggedInUser user, EncryptionService encryptionService, ShutdownService shutdownService, JaldaNiaPaths jaldaNiaPaths) {
        // The "local-cache-of-" prefix plus the user id gives each user a separate cache database.
        this(new LocalItemCacheStorage(AbstractStorage.getJdbcUrl("local-cache-of-" + user.getId(), jaldaNiaPaths), shutdownService), encryptionService);
    }

    /**
     * Package-private so a prepared LocalItemCacheStorage can be supplied directly instead of
     * deriving one from a user.
     */
    LocalItemCache(LocalItemCacheStorage storage, EncryptionService encryptionService) {
        this.storage = storage;
        this.encryptionService = encryptionService;
    }

    public Stream<AbstractBackupEntity> getAll(UserInfo friend) {
        // The rows are collected with toList inside the storage call, so the parallel decryption
        // runs after get has returned. Undecryptable entries are dropped by the flatMap over
        // Optional.
        return storage.get(dao -> dao.getAllMetadata(friend.id()).toList())
                .stream()
                .parallel()
                .map(this::decrypt)
                .flatMap(Optional::stream);
    }

    public boolean hasAnythingFor(User friend) {
        return storage.get(dao -> dao.hasAnythingFor(friend.getId()));
    }

    public void add(Metadata metadata, UserInfo friend, TransmissionStatus transmissionStatus) {
        // The metadata type is derived by decrypting the metadata first. If that fails,
        // decryptOrThrow raises IllegalStateException inside the write call and nothing is added
        // by this method.
        storage.write(dao -> dao.add(metadata, friend.id(), LocalItemCacheDAO.metadataTypeFromBackupEntity(decryptOrThrow(metadata)), transmissionStatus));
    }

    public void add(Metadata metadata, Datablock datablock, UserInfo friend, TransmissionStatus transmissionStatus) {
        // Metadata and datablock are added inside the same write call, so both go through one run
        // invocation.
        storage.write(dao -> {
            dao.add(metadata, friend.id(), LocalItemCacheDAO.metadataTypeFromBackupEntity(decryptOrThrow(metadata)), transmissionStatus);
            dao.add(datablock, friend.id(), transmissionStatus);
        });
    }

    public void add(Datablock datablock, UserInfo friend, TransmissionStatus transmissionStatus) {
        storage.write(dao -> dao.add(datablock, friend.id(), transmissionStatus));
    }

    public LocalItemCacheDAO.ReplacingMetadataResult replaceAllByFriend(Map<Metadata, AbstractBackupEntity> newMetadata, UserInfo friend, TransmissionStatus transmissionStatus, MetadataReplacementPhases phases) {
        return storage.writeWithReturn(dao -> dao.replaceAllByFriendButBackupConfigurations(newMetadata, friend, transmissionStatus, phases));
    }

    @TestOnly
    public void deleteAllByFriend(UserInfo friend, PhasedProgress.BinaryPhase searchPhase) {
        storage.write(dao -> dao.deleteAllByFriend(friend, searchPhase));
    }

    public void replaceAllByFriend(Stream<byte[]> newDatablockHashes, UserInfo friend, TransmissionStatus transmissionStatus, PhasedProgress.CountingPhase phase) {
        storage.write(dao -> dao.replaceAllByFriend(newDatablockHashes, friend, transmissionStatus, phase));
    }

    public void markCacheRestored(UserInfo friend) {
        storage.write(dao -> dao.markCacheRestored(friend));
    }

    public Optional<LocalDateTime> getLastCacheRestore(UserInfo friend) {
        return storage.get(dao -> dao.getLastCacheRestore(friend));
    }

    public void deleteAll(List<UUID> metadataIds, List<byte[]> dataHashes, UserInfo friend) {
        // The ids and hashes are passed through splitList with a limit of 1,000, and each
        // resulting chunk goes through its own write call. All metadata chunks are processed
        // before any datablock chunk.
        CollectionHelper.splitList(metadataIds, 1_000)
                .forEach(chunk -> storage.write(dao -> dao.deleteAll(chunk, friend)));
        CollectionHelper.splitList(dataHashes, 1_000)
                .forEach(chunk -> storage.write(dao -> dao.deleteDatablocks(chunk, friend)));
    }

    public <T> Optional<T> getDecrypted(UUID id, Class<T> clazz) {
        // A missing row and a failed decryption or type check both end as an empty Optional; the
        // type check is done by the private decrypt overload.
        return storage.get(dao -> dao.get(id))
                .flatMap(metadata -> decrypt(metadata, clazz));
    }

    public <T> List<T> getDecrypted(Collection<UUID> ids, Class<T> clazz) {
        // Decryption happens inside the read call here. Entries that fail to decrypt or are not of
        // clazz are dropped, and wrong types get no warning, unlike the single-id variant.
        return storage.get(dao -> dao.get(ids)
                .map(this::decrypt)
                .flatMap(Optional::stream)
                .filter(clazz::isInstance)
                .map(clazz::cast)
                .toList());
    }

    /**
     * There are three outcomes: decrypted and of type clazz gives the value; decrypted but of
     * another type logs a warning and gives empty; not decryptable gives empty (the warning was
     * already logged by decrypt).
     */
    private <T> Optional<T> decrypt(Metadata encryptedData, Class<T> clazz) {
        var decrypted = decrypt(encryptedData);
        if (decrypted.isPresent()) {
            if (clazz.isInstance(decrypted.get())) {
                return Optional.of(clazz.cast(decrypted.get()));
            }
            logger.warn("{} is not of type {}", encryptedData.getId(), clazz.getSimpleName());
        }
        return Optional.empty();
    }

    /**
     * Stored bytes are split into strategy id, IV and ciphertext, decrypted with that strategy,
     * and the plaintext is built into an entity under the metadata's id. Any RuntimeException
     * along the way is logged by message only and becomes an empty result.
     */
    public <E extends AbstractBackupEntity> Optional<E> decrypt(Metadata metadata) {
        try {
            MetadataMapper.EncryptedData encryptedData = metadataMapper.toEncryptedBytes(encryptionService, metadata);
            byte[] decryptedData = encryptionService.decrypt(encryptedData.encryptionStrategyId(), encryptedData.iv(), encryptedData.encryptedData());
            return Optional.of(backupEntityCreator.create(metadata.getId(), decryptedData));
        } catch (RuntimeException exception) {
            logger.warn("{} could not be decrypted: {}", metadata.getId(), exception.getMessage());
            return Optional.empty();
        }
    }

    public <E extends AbstractBackupEntity> E decryptOrThrow(Metadata metadata) {
        // Turns the empty result of decrypt into an IllegalStateException for callers that cannot
        // proceed without the entity.
        return this.<E>decrypt(metadata).orElseThrow(() -> new IllegalStateException("Could not decrypt metadata"));
    }

    public Collection<BackupConfiguration> getBackupConfigurations() {
        return getAllOfType(BackupConfiguration.class);
    }

    public Collection<BackupExecution> getBackupExecutions() {
        return getAllOfType(BackupExecution.class);
    }

    private <T extends AbstractBackupEntity> Collection<T> getAllOfType(Class<T> clazz) {
        // Only cached entries with TransmissionStatus.ON_THE_LINE of the mapped metadata type are
        // read. Decryption failures and other classes are filtered out.
        return storage.get(dao -> dao.getAllCachedMetadataOfType(LocalItemCacheDAO.metadataTypeFromBackupEntityType(clazz), TransmissionStatus.ON_THE_LINE)
                .map(this::decrypt)
                .flatMap(Optional::stream)
                .filter(clazz::isInstance)
                .map(clazz::cast)
                .toList());
    }

    public Optional<BackupExecution> getLatestBackupExecution(BackupConfiguration backupConfiguration) {
        // All backup executions are loaded and decrypted on each call, then those of this
        // configuration are reduced to the one with the latest started time. The result is empty
        // when there are none.
        return getBackupExecutions().stream()
                .filter(backupExecution -> backupConfiguration.getId().equals(backupExecution.getBackupConfigurationId()))
                .max(Comparator.comparing(BackupExecution::getStartedTime));
    }

    public boolean existsDatablock(Datablock datablock, UserInfo friend, TransmissionStatus minimalTransmissionStatus) {
        return storage.get(dao -> dao.existsDatablock(datablock.getHash(), friend.id(), minimalTransmissionStatus));
    }

    @Override
    public void onLogout() {
        // Closes the per-user database when the user logs out.
        storage.close();
    }

    @TestOnly
    public LocalItemCacheStorage getStorage() {
        return storage;
    }

    @FunctionalInterface
    public interface Function<RETURN> {
        RETURN apply(LocalItemCacheDAO dao);
    }

    @FunctionalInterface
    public interface Consumer {
        void accept(LocalItemCacheDAO dao);
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<LocalItemCache> {

        private final ShutdownService shutdownService;
        private final JaldaNiaPaths jaldaNiaPaths;

        @Inject
        public Factory(ShutdownService shutdownService, JaldaNiaPaths jaldaNiaPaths) {
            this.shutdownService = shutdownService;
            this.jaldaNiaPaths = jaldaNiaPaths;
        }

        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            // Both the logged-in user and that user's EncryptionService must exist before a cache
            // can be built.
            return Set.of(LoggedInUser.class, EncryptionService.class);
        }

        @Override
        public LocalItemCache build(PreRequiredTypes preRequiredTypes) {
            return new LocalItemCache(preRequiredTypes.getRequiredType(LoggedInUser.class), preRequiredTypes.getRequiredType(EncryptionService.class), shutdownService, jaldaNiaPaths);
        }
    }
}
