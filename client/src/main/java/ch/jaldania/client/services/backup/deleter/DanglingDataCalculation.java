package ch.jaldania.client.services.backup.deleter;

import ch.jaldania.client.services.entities.backup.AbstractBackupEntity;
import ch.jaldania.client.services.entities.backup.File;
import ch.jaldania.client.services.entities.backup.RecursiveBackupEntity;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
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
    /**
     * Data block hashes of files that are not dangling, compared by content. Another file with
     * the same content shares these blocks, so they must not be deleted with it.
     */
    private final ConcurrentSkipListSet<byte[]> notDanglingHashes = new ConcurrentSkipListSet<>(Arrays::compare);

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
        if (entity instanceof File file) {
            file.getHashesOfDatablocks().forEach(notDanglingHashes::add);
        }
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
     * Only File entities carry data block hashes, and folders and other entities add none. Hashes
     * are compared by content, and those still used by a file that is not dangling are left out.
     */
    public Set<byte[]> getRemainingDanglingHashes() {
        return potentiallyDanglingEntities.values().stream()
                .filter(entity -> entity instanceof File)
                .flatMap(file -> ((File) file).getHashesOfDatablocks().stream())
                .filter(hash -> !notDanglingHashes.contains(hash))
                .collect(Collectors.toCollection(() -> new TreeSet<>(Arrays::compare)));
    }

    @Override
    public String toString() {
        return "DanglingDataCalculation{" + potentiallyDanglingEntities.size() + " potentiallyDanglingEntities, " + notDanglingEntities.size() + " notDanglingEntities}";
    }
}
