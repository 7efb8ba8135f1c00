/*
 * Indexes one regular file. If the cached File from the last backup has the same modification time
 * as the file on disk, its id is reused. Otherwise a new id is made and the file is queued for
 * transmission. Each call adds its own progress node under the parent's and marks it indexed once
 * indexing succeeds.
 */
package ch.jaldania.client.services.backup.indexer;

import ch.jaldania.client.services.db.LocalItemCache;
import ch.jaldania.client.services.events.progress.EventProgressTree;
import ch.jaldania.common.models.user.UserInfo;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FileIndexer {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private final TransmissionSubmittor transmissionSubmittor;
    private final LocalItemCache localItemCache;

    public FileIndexer(
            TransmissionSubmittor transmissionSubmittor,
            LocalItemCache localItemCache) {
        this.transmissionSubmittor = transmissionSubmittor;
        this.localItemCache = localItemCache;
    }

    public IndexingResult index(Path fullPath, Optional<UUID> idInLastBackup, UserInfo friend, EventProgressTree parentEventProgressTree) {
        File ioFile = fullPath.toFile();
        EventProgressTree eventProgressTree = new EventProgressTree(fullPath.getFileName().toString());
        parentEventProgressTree.addChild(eventProgressTree);
        try {
            // Having no id from the last backup and getting an empty cache lookup both give an
            // empty Optional, and either leads to a new backup.
            var fileInLastBackup = ifPresent(idInLastBackup, this::getFileFromCache);
            if (fileInLastBackup.isPresent() && isFileUnchanged(fileInLastBackup.get(), ioFile)) {
                eventProgressTree.markIndexed();
                // The size is read fresh from disk even when the old entity is reused, so byte
                // totals reflect the file as it is now.
                return IndexingResult.success(fileInLastBackup.get().getId(), getFileSize(ioFile));
            } else {
                var indexingResult = doNewBackup(ioFile, friend, eventProgressTree);
                eventProgressTree.markIndexed();
                return indexingResult;
            }
        } catch (Exception e) {
            // Any failure becomes a result instead of an exception, so one file cannot abort the
            // indexing of its folder; the progress node is then left unmarked.
            logger.warn("Error while indexing file " + fullPath, e);
            return IndexingResult.uncategorizedFailure(e);
        }
    }

    private Optional<ch.jaldania.client.services.entities.backup.File> getFileFromCache(UUID id) {
        return localItemCache.getDecrypted(id, ch.jaldania.client.services.entities.backup.File.class);
    }

    private <A, B> Optional<B> ifPresent(Optional<A> optional, Function<A, Optional<B>> function) {
        return optional.map(function).orElseGet(Optional::empty);
    }

    private IndexingResult doNewBackup(File ioFile, UserInfo friend, EventProgressTree eventProgressTree) {
        UUID newId = UUID.randomUUID();
        transmissionSubmittor.askTransmissionOf(newId, ioFile, friend, eventProgressTree);
        return IndexingResult.success(newId, getFileSize(ioFile));
    }

    private static boolean isFileUnchanged(ch.jaldania.client.services.entities.backup.File oldFile, File currentFile) {
        // Only the modification time is compared: for example, 1000 ms cached and 1000 ms on disk
        // counts as unchanged, whatever the size or content.
        return currentFile.lastModified() == oldFile.getLastModified();
    }

    private long getFileSize(File file) {
        try {
            return Files.size(file.toPath());
        } catch (IOException e) {
            // A size that cannot be read counts as zero bytes rather than failing the file.
            return 0;
        }
    }
}
