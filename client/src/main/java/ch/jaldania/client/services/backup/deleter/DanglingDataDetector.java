/*
 * Finds, for one friend, the cached backup entities and data block hashes that no remaining backup
 * configuration still reaches. The ids of the configurations that stay are collected first. Every
 * cached entity of the friend is then fed into one DanglingDataCalculation, and what is left
 * becomes a DanglingData.
 */
package ch.jaldania.client.services.backup.deleter;

import ch.jaldania.client.services.db.LocalItemCache;
import ch.jaldania.client.services.entities.backup.AbstractBackupEntity;
import ch.jaldania.client.services.entities.backup.BackupConfiguration;
import ch.jaldania.client.services.entities.backup.BackupExecution;
import ch.jaldania.common.models.user.UserInfo;

import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class DanglingDataDetector {
    private final LocalItemCache localItemCache;

    public DanglingDataDetector(LocalItemCache localItemCache) {
        this.localItemCache = localItemCache;
    }

    public DanglingData calculate(UserInfo friend) {
        // Every backup configuration counts as remaining.
        return calculate(friend, uuid -> true);
    }

    public DanglingData calculate(UserInfo friend, BackupConfiguration backupConfigurationBeingRemoved) {
        // Treats the given configuration as already gone, so its executions, and whatever only
        // they reach, come out as dangling.
        return calculate(friend, id -> !id.equals(backupConfigurationBeingRemoved.getId()));
    }

    private DanglingData calculate(UserInfo friend, Predicate<UUID> backupConfigurationRemains) {
        // Locks on the class object, so calculations from all detector instances run one at a
        // time.
        synchronized (DanglingDataDetector.class) {
            var backupConfigurationIds = localItemCache.getBackupConfigurations().stream()
                    .map(AbstractBackupEntity::getId)
                    .filter(backupConfigurationRemains)
                    .collect(Collectors.toSet());
            var calculation = new DanglingDataCalculation();
            localItemCache.getAll(friend).forEach(entity -> {
                if (entity instanceof BackupConfiguration) {
                    // backup configurations themselves are never marked
                } else if (entity instanceof BackupExecution backupExecution) {
                    // An execution of a remaining configuration is not marked itself; it only
                    // keeps its root folder, and through the calculation that folder's subtree,
                    // from being dangling. The calculation accepts not-dangling and
                    // potentially-dangling marks in either order, so the order the cache yields
                    // entities in does not matter.
                    if (backupConfigurationIds.contains(backupExecution.getBackupConfigurationId())) {
                        calculation.markNotDangling(backupExecution.getRootFolderId());
                    } else {
                        calculation.markPotentiallyDangling(entity);
                    }
                } else {
                    calculation.markPotentiallyDangling(entity);
                }
            });
            return new DanglingData(
                    calculation.getRemainingDanglingIDs(),
                    calculation.getRemainingDanglingHashes());
        }
    }
}
