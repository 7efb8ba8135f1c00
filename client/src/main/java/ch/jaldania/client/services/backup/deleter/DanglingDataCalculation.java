package ch.jaldania.client.services.backup.deleter;

import ch.jaldania.client.services.entities.backup.AbstractBackupEntity;
import ch.jaldania.client.services.entities.backup.File;
import ch.jaldania.client.services.entities.backup.RecursiveBackupEntity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.stream.Collectors;

public class DanglingDataCalculation {
    /**
     * An id is either a pending candidate here or already cleared in notDanglingEntities. Marks
     * may arrive in any order and from several threads.
     */
    private final ConcurrentHashMap<UUID, AbstractBackupEntity> potentiallyDanglingEntities = new ConcurrentHashMap<>();
    private final ConcurrentSkipListSet<UUID> notDanglingEntities = new ConcurrentSkipListSet<>();

    public void markPotentiallyDangling(AbstractBackupEntity entity) {
        // The put must come before the check below. If a concurrent markNotDangling ran between a
        // check and a later put, its remove would miss and the entity would wrongly stay dangling.
        potentiallyDanglingEntities.put(entity.getId(), entity);
        if (notDanglingEntities.remove(entity.getId())) {
            potentiallyDanglingEntities.remove(entity.getId());
            markChildrenNotDangling(entity);
        }
    }

    /**
     * The id is remembered even if its entity has not been seen yet, so a later
     * markPotentiallyDangling clears it at once.
     */
    public void markNotDangling(UUID uuid) {
        notDanglingEntities.add(uuid);
        var entity = potentiallyDanglingEntities.remove(uuid);
        if (entity != null) {
            markChildrenNotDangling(entity);
        }
    }

    /**
     * Clearing spreads down the whole tree, because each child cleared through markNotDangling
     * clears its own children.
     */
    private void markChildrenNotDangling(AbstractBackupEntity entity) {
        if (entity instanceof RecursiveBackupEntity) {
            ((RecursiveBackupEntity) entity).getChildren().forEach(this::markNotDangling);
        }
    }

    /**
     * This is a live view of the map's keys, not a snapshot.
     */
    public Set<UUID> getRemainingDanglingIDs() {
        return potentiallyDanglingEntities.keySet();
    }

    /**
     * Only File entities carry data block hashes, and folders and other entities add none.
     */
    public Set<byte[]> getRemainingDanglingHashes() {
        return potentiallyDanglingEntities.values().stream()
                .filter(entity -> entity instanceof File)
                .flatMap(file -> ((File) file).getHashesOfDatablocks().stream())
                .collect(Collectors.toSet());
    }

    @Override
    public String toString() {
        return "DanglingDataCalculation{" + potentiallyDanglingEntities.size() + " potentiallyDanglingEntities, " + notDanglingEntities.size() + " notDanglingEntities}";
    }
}
