/*
 * Indexes the folder tree under a backup configuration's root and records the run as a new
 * BackupExecution. The latest execution's root folder id goes to the folder indexer, so unchanged
 * items can keep their old ids. File, symlink and folder indexers are built for each run and share
 * the transmission submittor and the cache. Once the tree is indexed without total failure, the
 * execution's metadata is queued for transmission as the last element, and the new execution id is
 * returned.
 */
package ch.jaldania.client.services.backup.indexer;

import ch.jaldania.client.services.config.CrowConfigurationService;
import ch.jaldania.client.services.db.LocalItemCache;
import ch.jaldania.client.services.entities.backup.BackupConfiguration;
import ch.jaldania.client.services.entities.backup.BackupExecution;
import ch.jaldania.client.services.events.progress.EventProgressLeaf;
import ch.jaldania.client.services.events.progress.EventProgressTree;
import ch.jaldania.client.services.i18n.Translations;
import ch.jaldania.common.models.user.UserInfo;

import java.lang.invoke.MethodHandles;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupExecutionIndexer {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final TransmissionSubmittor transmissionSubmittor;
    private final Executor executor;
    private final LocalItemCache localItemCache;
    private final Translations translations;
    private final List<String> ignoredFiles;

    public BackupExecutionIndexer(
            CrowConfigurationService crowConfigurationService,
            Translations translations,
            TransmissionSubmittor transmissionSubmittor,
            Executor executor,
            LocalItemCache localItemCache) {
        this.transmissionSubmittor = transmissionSubmittor;
        this.executor = executor;
        this.localItemCache = localItemCache;
        this.translations = translations;

        // Read once here; entries with a name in this list are skipped at every level of the tree.
        ignoredFiles = crowConfigurationService.getIgnoredFiles();
    }

    public IndexingResult index(BackupConfiguration backupConfiguration, UserInfo friend, EventProgressTree eventProgressTree) {
        Path backupRootPath = Paths.get(backupConfiguration.getBackupRoot());
        // Empty on a first run, and then every folder and file in the tree is indexed as new.
        var latestBackupExecution = localItemCache.getLatestBackupExecution(backupConfiguration);
        return doIndex(latestBackupExecution, backupRootPath, friend, backupConfiguration, eventProgressTree);
    }

    private IndexingResult doIndex(Optional<BackupExecution> latestBackupExecution, Path backupRootPath, UserInfo friend, BackupConfiguration backupConfiguration, EventProgressTree eventProgressTree)  {
        ZonedDateTime startedTime = ZonedDateTime.now();
        logger.debug("Started indexing whole backup: {}", backupRootPath);
        // A missing root ends the run before any progress leaf or transmission is registered.
        if (!backupRootPath.toFile().exists()) {
            return IndexingResult.totalFailure(translations.get("itemNotFound", backupRootPath));
        }
        var folderInHistory = latestBackupExecution.map(BackupExecution::getRootFolderId);
        // The leaf's size is an estimate: the average execution metadata size plus the average
        // message overhead.
        var backupExecutionEventProgressLeaf = new EventProgressLeaf(BackupExecution.AVERAGE_BACKUP_EXECUTION_METADATA_SIZE + EventProgressLeaf.AVERAGE_METADATA_MESSAGE_OVERHEAD_SIZE, backupRootPath.toString(), "BackupExecution");
        eventProgressTree.addChild(backupExecutionEventProgressLeaf);
        // New indexers for each run: the folder indexer recurses through the tree and hands
        // regular files and symlinks to these two.
        var fileIndexer = new FileIndexer(transmissionSubmittor, localItemCache);
        var symlinkIndexer = new SymlinkIndexer(transmissionSubmittor, localItemCache);
        var folderIndexer = new FolderIndexer(transmissionSubmittor, executor, localItemCache, ignoredFiles, fileIndexer, symlinkIndexer);
        IndexingResult folderIndexingResult = folderIndexer.index(backupRootPath, folderInHistory, friend, eventProgressTree);
        // A total failure of the root gives no execution at all; any other result goes on to be
        // stored.
        if (folderIndexingResult.isTotalFailure()) {
            return folderIndexingResult;
        }
        return storeNewBackupExecution(startedTime, folderIndexingResult, backupExecutionEventProgressLeaf, backupConfiguration, eventProgressTree);
    }

    private IndexingResult storeNewBackupExecution(
            ZonedDateTime startedTime,
            IndexingResult folderIndexingResult,
            EventProgressLeaf backupExecutionEventProgressLeaf,
            BackupConfiguration backupConfiguration,
            EventProgressTree eventProgressTree) {
        // A result that is not a total failure is expected to carry the root folder's id.
        UUID rootFolderUuid = folderIndexingResult.getUuid().orElseThrow(() -> new IllegalStateException("Root Folder Uuid not present, although indexing complete"));
        // Generated up front, so the same id is both returned now and used in the execution built
        // later.
        UUID newBackupExecutionId = UUID.randomUUID();
        // The execution is passed as a supplier, so finishedTime and the progress tree's byte
        // total are read whenever the submittor builds it, not at this call.
        transmissionSubmittor.askTransmissionAsLastElement(() -> {
            ZonedDateTime finishedTime = ZonedDateTime.now();
            return new BackupExecution(
                    newBackupExecutionId,
                    backupConfiguration.getId(),
                    startedTime,
                    finishedTime,
                    eventProgressTree.getNumberOfBytesInTotal(),
                    folderIndexingResult.getNumberOfBytesInTotal(),
                    rootFolderUuid);
        }, backupExecutionEventProgressLeaf);
        // The returned result wraps the root folder's result as its only child, under the new
        // execution's id.
        return IndexingResult.success(newBackupExecutionId, Collections.singleton(folderIndexingResult));
    }

    @Override
    public String toString() {
        return "BackupExecutionIndexer{}";
    }
}
