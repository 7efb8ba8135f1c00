package ch.jaldania.client.services.db.dao;

import ch.jaldania.architecture.NotThreadSafe;
import ch.jaldania.architecture.NotThreadSafeReason;
import ch.jaldania.client.services.entities.backup.AbstractBackupEntity;
import ch.jaldania.client.services.entities.backup.BackupConfiguration;
import ch.jaldania.client.services.entities.backup.BackupExecution;
import ch.jaldania.client.services.events.progress.MetadataReplacementPhases;
import ch.jaldania.client.services.events.progress.PhasedProgress;
import ch.jaldania.client.services.helpers.ByteArray;
import ch.jaldania.common.clients.db.entities.CacheUpdateHistory;
import ch.jaldania.common.clients.db.entities.CachedDatablock;
import ch.jaldania.common.clients.db.entities.CachedMetadata;
import ch.jaldania.common.clients.db.entities.Datablock;
import ch.jaldania.common.clients.db.entities.Metadata;
import ch.jaldania.common.clients.db.entities.TransmissionStatus;
import ch.jaldania.common.models.user.UserInfo;

import java.lang.invoke.MethodHandles;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.hibernate.Session;
import org.hibernate.query.Query;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Communication helper for reading and writing metadata about datablocks. The methods take a transaction in parameter
 * to avoid transactions nesting. The instance is linked to a unique transaction.
 * <p>
 * This way, several storing and/or deleting changesets can be in the same DB transaction, avoiding useless flushes.
 */
@NotThreadSafe(reason = NotThreadSafeReason.onlyUsedLocally)
public class LocalItemCacheDAO {

    /**
     * Logger for this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final String SELECT_METADATA = "SELECT cm.metadata FROM CachedMetadata cm";
    private final Session session;

    /**
     * The DAO never opens or closes transactions; the caller owns the session and its transaction.
     */
    public LocalItemCacheDAO(Session session) {
        this.session = session;
    }

    public void add(Metadata entity, long friend, CachedMetadata.Type type, TransmissionStatus transmissionStatus) {
        // persist is used only for ids not yet stored; a stored id goes through merge instead.
        if (Objects.isNull(session.find(Metadata.class, entity.getId())))
            session.persist(entity);
        else
            entity = session.merge(entity);
        Optional<CachedMetadata> cachedMetadata = session.createQuery("SELECT cm FROM CachedMetadata cm WHERE cm.metadata.id = :id AND cm.friend = :friend", CachedMetadata.class)
                .setParameter("id", entity.getId())
                .setParameter("friend", friend)
                .getResultStream()
                .findAny();
        // Keeps a single cached row per metadata and friend, updating it instead of adding a
        // duplicate.
        if (cachedMetadata.isPresent())
            session.merge(cachedMetadata.get().setMinimalTransmissionStatus(transmissionStatus));
        else
            session.persist(new CachedMetadata(entity, friend, type, transmissionStatus));
    }

    public void add(Datablock datablock, long friend, TransmissionStatus transmissionStatus) {
        add(datablock.getHash(), friend, transmissionStatus);
    }

    public void add(byte[] datablockHash, long friend, TransmissionStatus transmissionStatus) {
        // Looks up an existing row with minimal() as the threshold so it is updated through
        // setMinimalTransmissionStatus rather than duplicated for the same hash and friend.
        Optional<CachedDatablock> existingDatablock = getDatablock(datablockHash, friend, TransmissionStatus.minimal())
                .findFirst();
        if (existingDatablock.isPresent())
            session.merge(existingDatablock.get().setMinimalTransmissionStatus(transmissionStatus));
        else
            session.persist(new CachedDatablock(datablockHash, friend, transmissionStatus));
    }

    public Optional<Metadata> get(UUID id) {
        return draftQuery("SELECT cm.metadata FROM CachedMetadata cm WHERE cm.metadata.id = :id", Metadata.class)
                .setParameter("id", id)
                .getResultStream()
                .findAny();
    }

    public Stream<Metadata> get(Collection<UUID> ids) {
        return draftQuery("SELECT cm.metadata FROM CachedMetadata cm WHERE cm.metadata.id IN :ids", Metadata.class)
                .setParameter("ids", ids)
                .getResultStream();
    }

    /**
     * @return all known metadata for the given friend
     */
    public Stream<Metadata> getAllMetadata(long friendId) {
        return draftQuery("SELECT cm.metadata FROM CachedMetadata cm WHERE cm.friend = :friendId", Metadata.class)
                .setParameter("friendId", friendId)
                .getResultStream();
    }

    /**
     * @return all known metadata with the given type and at least the given transmission status.
     */
    public Stream<Metadata> getAllCachedMetadataOfType(CachedMetadata.Type type, TransmissionStatus minimalTransmissionStatus) {
        // Statuses are compared by their numeric ids, so the id order defines "at least".
        return draftQuery("SELECT cm.metadata FROM CachedMetadata cm WHERE cm.typeId = :typeId AND cm.transmissionStatus >= :minimalTransmissionStatus", Metadata.class)
                .setParameter("typeId", type.getId())
                .setParameter("minimalTransmissionStatus", minimalTransmissionStatus.getId())
                .getResultStream();
    }

    public boolean hasAnythingFor(long friend) {
        return draftQuery("SELECT cm FROM CachedMetadata cm WHERE cm.friend = :friend", CachedMetadata.class)
                .setParameter("friend", friend)
                .getResultStream()
                .findAny()
                .isPresent();
    }

    private Set<UUID> getAllMetadataIds() {
        return draftQuery("SELECT m.id FROM Metadata m", UUID.class)
                .getResultStream()
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * @return true if the given datablock is cached in the database with at least the same given
     * transmission status or a higher one, false otherwise.
     */
    public boolean existsDatablock(byte[] hash, long friend, TransmissionStatus minimalTransmissionStatus) {
        return getDatablock(hash, friend, minimalTransmissionStatus)
                .findAny()
                .isPresent();
    }

    public void deleteDatablocks(List<byte[]> hashes, UserInfo friend) {
        session.createMutationQuery("DELETE FROM CachedDatablock cd WHERE cd.hash IN :hashes AND cd.friend = :friend")
                .setParameter("hashes", hashes)
                .setParameter("friend", friend.id())
                .executeUpdate();
    }

    private Stream<CachedDatablock> getDatablock(byte[] hash, long friend, TransmissionStatus minimalTransmissionStatus) {
        return draftQuery("SELECT cd FROM CachedDatablock cd WHERE cd.hash = :hash AND cd.friend = :friend AND cd.transmissionStatus >= :minimalTransmissionStatus", CachedDatablock.class)
                .setParameter("hash", hash)
                .setParameter("friend", friend)
                .setParameter("minimalTransmissionStatus", minimalTransmissionStatus.getId())
                .getResultStream();
    }

    /**
     * Returns the known backup configurations that have not been transmitted to the given
     * friend, which means they have only been created on this computer.
     */
    public ReplacingMetadataResult replaceAllByFriendButBackupConfigurations(Map<Metadata, AbstractBackupEntity> newMetadata, UserInfo friend, TransmissionStatus transmissionStatus,
                                                                             MetadataReplacementPhases phases) {
        phases.removeExisting().markStarted();
        logger.info("Beginning to replace all metadata for " + friend + ", got " + newMetadata.size() + " new items");
        Map<Metadata, AbstractBackupEntity> newMetadataStillToAdd = new HashMap<>(newMetadata);
        // Step 1: remove all metadata from the given friend and not in the given new list
        var removalCounter = new AtomicInteger();
        //-- First the joined cached metadata --\\
        phases.removeExisting().setTotal(countAllCachedMetadataForFriend(friend));
        // toList forces the lazy stream to run now, so removals and the counter are done before
        // the flush below.
        List<Metadata> metadataToSendBackToFriend = getAllCachedMetadataForFriend(friend)
                .flatMap(aCachedMetadataInDatabase -> {
                    phases.removeExisting().increment();
                    Metadata aMetadataInDatabase = aCachedMetadataInDatabase.getMetadata();
                    // Matching relies on Metadata equality as a map key; matched items are taken
                    // out so only truly new ones are persisted in step 2.
                    if (newMetadataStillToAdd.containsKey(aMetadataInDatabase))
                        // ok, this one has already been persisted, no need to reprocess it
                        newMetadataStillToAdd.remove(aMetadataInDatabase);
                    else {
                        // A configuration missing from the new set is kept rather than removed,
                        // and handed back in the result.
                        if (aCachedMetadataInDatabase.getType() == CachedMetadata.Type.CONFIGURATION) {
                            // Here we probably have a local backup configuration not saved to our friend!
                            // It is handed back to the caller to be uploaded later on
                            logger.warn("Found the backup configuration " + aMetadataInDatabase.getId() + " locally but it is not stored at " + friend);
                            return Stream.of(aMetadataInDatabase);
                        }
                        session.remove(aCachedMetadataInDatabase);
                        removalCounter.incrementAndGet();
                    }
                    return Stream.empty();
                }).toList();
        phases.removeExisting().markComplete();
        logger.debug("Removed {} old metadata for {}, now {} items left", removalCounter.get(), friend, newMetadataStillToAdd.size());
        // Force an update of DB, else when starting bulk loading we'll have "detached object associated with
        // a persistent object", needing reloading deleted objects from db
        phases.flushRemoved().markStarted();
        session.flush();
        phases.flushRemoved().markComplete();
        logger.trace("Flushed removal of {} old metadata for {}", removalCounter.get(), friend);

        //-- Then orphaned metadata, which are metadata entities without any cached metadata ancestors --\\
        removeOrphanedMetadata(removalCounter, phases.searchOrphaned());
        phases.flushOrphaned().markStarted();
        session.flush();
        phases.flushOrphaned().markComplete();
        logger.trace("Flushed removal of orphaned metadata");
        // Step 2: add all remaining metadata to the persistence manager. Either their id is already known and the
        // stored metadata is reused, either they are new and are persisted as given
        //-- First fetching all metadata ids for time gain --\\
        phases.fetchIds().markStarted();
        // Ids are read once, after orphans are removed, so removed metadata is never reused, and
        // the loop avoids one query per new item.
        Set<UUID> allMetadataIds = getAllMetadataIds();
        phases.fetchIds().markComplete();
        logger.debug("Found {} ids of all existing metadata", allMetadataIds.size());
        phases.persist().setTotal(newMetadataStillToAdd.size());
        // The percentage is only computed from tick(), which runs inside the loop, so the size is
        // at least 1 there; e.g. 250 of 1000 gives 25.
        var updateTicker = new UpdateTicker(metadataAdded -> logger.debug("Already persisted {} metadata out of {} ({}%)",
                metadataAdded, newMetadataStillToAdd.size(), 100 * metadataAdded / newMetadataStillToAdd.size()));
        for (Metadata aNewMetadataStillToAdd : newMetadataStillToAdd.keySet()) {
            updateTicker.tick();
            Optional<Metadata> aMetadataInDatabase = allMetadataIds.contains(aNewMetadataStillToAdd.getId()) ?
                    get(aNewMetadataStillToAdd.getId()) :
                    Optional.empty();
            Metadata aMetadataToAdd = aMetadataInDatabase.orElse(aNewMetadataStillToAdd);
            // The type comes from the caller's original map, keyed by the same metadata.
            session.persist(new CachedMetadata(aMetadataToAdd, friend.id(), metadataTypeFromBackupEntity(newMetadata.get(aNewMetadataStillToAdd)), transmissionStatus));
            phases.persist().increment();
        }
        phases.persist().markComplete();
        logger.info("All metadata replaced for " + friend);
        // An empty list becomes an empty Optional, so callers only see present lists with content.
        return new ReplacingMetadataResult(metadataToSendBackToFriend.isEmpty() ? Optional.empty() : Optional.of(metadataToSendBackToFriend), removalCounter.get());
    }

    public record ReplacingMetadataResult(
            Optional<List<Metadata>> backupConfigurationsToRestore,
            int removedMetadata
    ) {
    }

    @TestOnly
    public void deleteAllByFriend(UserInfo friend, PhasedProgress.BinaryPhase searchPhase) {
        // Metadata still referenced by another friend survives; only entries with no cached row
        // left are then removed as orphans.
        getAllCachedMetadataForFriend(friend).forEach(session::remove);
        removeOrphanedMetadata(new AtomicInteger(), searchPhase);
        session.flush();
    }

    @VisibleForTesting
    void removeOrphanedMetadata(AtomicInteger removalCounter, PhasedProgress.BinaryPhase searchPhase) {
        searchPhase.markStarted();
        // NOT EXISTS spans all friends, so metadata shared with any other friend is kept.
        draftQuery("SELECT m FROM Metadata m WHERE NOT EXISTS (SELECT cm FROM CachedMetadata cm WHERE cm.metadata = m)", Metadata.class)
                // No parallel because elements are persistent to the session/transaction so they must be in the same thread
                .getResultStream()
                .forEach(metadata -> {
                    session.remove(metadata);
                    removalCounter.incrementAndGet();
                });
        searchPhase.markComplete();
    }

    public void replaceAllByFriend(Stream<byte[]> newDatablockHashes, UserInfo friend, TransmissionStatus transmissionStatus, PhasedProgress.CountingPhase phase) {
        phase.markStarted();
        // Hashes are wrapped because byte[] equality is identity, so a HashSet of raw arrays would
        // never match by content.
        Set<ByteArray> newDatablockHashesStillToAdd = newDatablockHashes
                .map(ByteArray::new)
                .collect(Collectors.toCollection(HashSet::new));
        logger.info("Beginning to replace all datablocks for " + friend + ", got " + newDatablockHashesStillToAdd.size() + " new items");
        draftQuery("SELECT cd FROM CachedDatablock cd WHERE cd.friend = :friend", CachedDatablock.class)
                .setParameter("friend", friend.id())
                // No parallel because elements are persistent to the session/transaction so they must be in the same thread
                .getResultStream()
                .forEach(aCachedDatablockInDatabase -> {
                    ByteArray aHashInTheDatabase = new ByteArray(aCachedDatablockInDatabase.getHash());
                    // remove both tests membership and consumes the hash, leaving only hashes
                    // absent from the database for step 2.
                    boolean theOneInTheDatabaseIsOneOfTheNewOnes = newDatablockHashesStillToAdd.remove(aHashInTheDatabase);
                    if (!theOneInTheDatabaseIsOneOfTheNewOnes)
                        // ok, this one is not among the new ones, so remove it
                        session.remove(aCachedDatablockInDatabase);
                });
        logger.debug("Removed old datablocks for {}, now {} items left", friend, newDatablockHashesStillToAdd.size());
        // flush left changes to sync local DB state and DB final values
        session.flush();
        logger.trace("Flushed removal of old datablocks for {}", friend);
        // Step 2: add all remaining datablock hashes
        phase.setTotal(newDatablockHashesStillToAdd.size());
        for (ByteArray aNewDatablockStillToAdd : newDatablockHashesStillToAdd) {
            // Goes through add, which merges into an existing row for this friend instead of
            // duplicating it.
            add(aNewDatablockStillToAdd.value(), friend.id(), transmissionStatus);
            phase.increment();
        }
        phase.markComplete();
        logger.info("All datablocks replaced for " + friend);
    }

    /**
     * Marks all local metadata as restored into the local cache for the given friend. If it does not exist yet,
     * a new entry with now date is created.
     */
    public void markCacheRestored(UserInfo friend) {
        // A found history is a managed entity, so its change is written at the next flush without
        // an explicit merge.
        Optional<CacheUpdateHistory> cacheUpdateHistory = getCacheUpdateHistory(friend);
        if (cacheUpdateHistory.isPresent())
            cacheUpdateHistory.get().markCacheRestored();
        else
            session.persist(new CacheUpdateHistory(friend.id()));
    }

    public Optional<LocalDateTime> getLastCacheRestore(UserInfo friend) {
        return getCacheUpdateHistory(friend)
                .map(CacheUpdateHistory::getLastCacheRestore);
    }

    private Optional<CacheUpdateHistory> getCacheUpdateHistory(UserInfo friend) {
        return draftQuery("SELECT cuh FROM CacheUpdateHistory cuh WHERE cuh.friend = :friend", CacheUpdateHistory.class)
                .setParameter("friend", friend.id())
                .getResultStream()
                .findFirst();
    }

    /**
     * @return the matching {@link CachedMetadata.Type} of the given backup entity
     */
    public static CachedMetadata.Type metadataTypeFromBackupEntity(AbstractBackupEntity backupEntity) {
        return metadataTypeFromBackupEntityType(backupEntity.getClass());
    }

    /**
     * @return the matching {@link CachedMetadata.Type} of the given backup entity type
     */
    public static CachedMetadata.Type metadataTypeFromBackupEntityType(Class<? extends AbstractBackupEntity> entityType) {
        // Exact class comparison: subclasses of either entity type map to OTHER.
        if (BackupConfiguration.class.equals(entityType))
            return CachedMetadata.Type.CONFIGURATION;
        else if (BackupExecution.class.equals(entityType))
            return CachedMetadata.Type.EXECUTION;
        else
            return CachedMetadata.Type.OTHER;
    }

    private Stream<CachedMetadata> getAllCachedMetadataForFriend(UserInfo friend) {
        return draftQuery("SELECT cm FROM CachedMetadata cm WHERE cm.friend = :friend", CachedMetadata.class)
                .setParameter("friend", friend.id())
                .getResultStream();
    }

    private long countAllCachedMetadataForFriend(UserInfo friend) {
        // Counted upfront only to give the progress phase its total.
        return session.createQuery("SELECT COUNT(cm) FROM CachedMetadata cm WHERE cm.friend = :friend", Long.class)
                .setParameter("friend", friend.id())
                .getSingleResult();
    }

    /**
     * Deletes all the given metadata ids for the given friend.
     * <p>
     * This method is worth for relatively short lists, not for big lists, which would trigger SQL collision on too long
     * IN (...) clause.
     */
    public void deleteAll(List<UUID> metadataIds, UserInfo friend) {
        // A bulk delete runs in the database directly; CachedMetadata objects already loaded in
        // this session are not updated by it.
        session.createMutationQuery("DELETE FROM CachedMetadata cm WHERE cm.metadata.id IN :ids AND cm.friend = :friend")
                .setParameter("ids", metadataIds)
                .setParameter("friend", friend.id())
                .executeUpdate();
    }

    /**
     * Creates a new query with the given query string and the given result type.
     */
    private <T> Query<T> draftQuery(String queryString, Class<T> resultType) {
        return session.createQuery(queryString, resultType);
    }

    @VisibleForTesting
    Session getSession() {
        return session;
    }

    /**
     * Counts ticks and notifies the current count at most once every 20 seconds.
     */
    @NotThreadSafe(reason = NotThreadSafeReason.onlyUsedLocally)
    private static class UpdateTicker {

        private ZonedDateTime lastUpdate;
        private int ticks;
        private final Consumer<Integer> notification;

        private UpdateTicker(Consumer<Integer> notification) {
            lastUpdate = ZonedDateTime.now();
            this.ticks = 0;
            this.notification = notification;
        }

        public void tick() {
            ticks++;
            // until truncates to whole seconds, so 19.9 seconds still counts as 19 and does not
            // notify.
            if (lastUpdate.until(ZonedDateTime.now(), ChronoUnit.SECONDS) >= 20) {
                lastUpdate = ZonedDateTime.now();
                // The count is cumulative since creation; it is never reset after a notification.
                notification.accept(ticks);
            }
        }

        @Override
        public String toString() {
            return "UpdateTicker{" +
                    "lastUpdate=" + lastUpdate +
                    ", ticks=" + ticks +
                    '}';
        }
    }
}
