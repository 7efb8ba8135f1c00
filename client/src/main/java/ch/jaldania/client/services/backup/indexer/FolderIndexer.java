/*
 * Indexes a directory recursively. It lists the entries and, through the executor, indexes each
 * one that is not ignored as a folder, file or symlink. It then either reuses the folder id from
 * the last backup or queues a new Folder for transmission. Reuse depends on the children: a child
 * that did not change returns its old id, so an untouched subtree keeps the same ids all the way
 * up to this folder. Each folder gets its own progress node under its parent's, and errors become
 * failure results instead of exceptions.
 */
package ch.jaldania.client.services.backup.indexer;

import ch.jaldania.architecture.ImmutableList;
import ch.jaldania.architecture.ImmutableMap;
import ch.jaldania.client.services.db.LocalItemCache;
import ch.jaldania.client.services.entities.backup.BackupItem;
import ch.jaldania.client.services.entities.backup.Folder;
import ch.jaldania.client.services.events.progress.EventProgressLeaf;
import ch.jaldania.client.services.events.progress.EventProgressTree;
import ch.jaldania.client.services.helpers.ParallelRunnerHelper;
import ch.jaldania.common.models.user.UserInfo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FolderIndexer {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private final TransmissionSubmittor transmissionSubmittor;
    private final Executor executor;
    private final LocalItemCache localItemCache;
    private final List<String> ignoredFiles;
    private final FileIndexer fileIndexer;
    private final SymlinkIndexer symlinkIndexer;

    public FolderIndexer(
            TransmissionSubmittor transmissionSubmittor,
            Executor executor,
            LocalItemCache localItemCache,
            List<String> ignoredFiles,
            FileIndexer fileIndexer,
            SymlinkIndexer symlinkIndexer) {
        this.transmissionSubmittor = transmissionSubmittor;
        this.executor = executor;
        this.localItemCache = localItemCache;
        this.ignoredFiles = ignoredFiles;
        this.fileIndexer = fileIndexer;
        this.symlinkIndexer = symlinkIndexer;
    }

    public IndexingResult index(Path fullPath, Optional<UUID> idInLastBackup, UserInfo friend, EventProgressTree parentEventProgressTree) {
        EventProgressTree eventProgressTree = new EventProgressTree(fullPath.getFileName().toString());
        parentEventProgressTree.addChild(eventProgressTree);
        try {
            logger.debug("Started indexing: {}", fullPath);
            // Empty when there is no id from the last backup or when the cache lookup of that
            // folder is empty.
            Optional<FolderInHistory> folderInHistory = FolderInHistory.factory(idInLastBackup, localItemCache);
            // Children are always indexed first, because the unchanged check compares the ids they
            // return.
            Map<String, IndexingResult> newlyBackedUpChildren = doIndexChildren(folderInHistory, fullPath, friend, eventProgressTree);
            if (folderInHistory.isPresent() && isFolderUnchanged(folderInHistory.get().children(), newlyBackedUpChildren)) {
                eventProgressTree.markIndexed();
                // Even when the old folder is reused, the byte total is summed from the children's
                // fresh results.
                return IndexingResult.success(folderInHistory.get().folder().getId(), IndexingResult.sumBytesInTotal(newlyBackedUpChildren.values()));
            } else {
                IndexingResult indexingResult = doNewBackup(newlyBackedUpChildren, fullPath, eventProgressTree);
                eventProgressTree.markIndexed();
                return indexingResult;
            }
        } catch (Exception e) {
            logger.warn("Error while indexing folder " + fullPath, e);
            return IndexingResult.uncategorizedFailure(e);
        }
    }

    private IndexingResult doNewBackup(Map<String, IndexingResult> newlyBackedUpChildren, Path fullPath, EventProgressTree eventProgressTree) {
        UUID newId = UUID.randomUUID();
        // Children whose result carries no id are left out of the new folder's child list.
        ImmutableList<UUID> successfullyBackedUpChildren = newlyBackedUpChildren.values().stream()
                .flatMap(indexingResult -> indexingResult.getUuid().stream())
                .collect(ImmutableList.toImmutableList());
        // If any child failed totally, that child's failure becomes this folder's result and no
        // Folder is sent.
        Optional<IndexingResult> childrenIndexingFailure = newlyBackedUpChildren.values().stream()
                .filter(IndexingResult::isTotalFailure)
                .findAny();
        if (childrenIndexingFailure.isPresent()) {
            return childrenIndexingFailure.get();
        }
        String name = fullPath.getFileName().toString();
        // The progress size is estimated from the folder name and the number of child results,
        // plus the average message overhead.
        EventProgressLeaf folderEventProgressLeaf = new EventProgressLeaf(Folder.getRequiredBytes(name, newlyBackedUpChildren.size()) + EventProgressLeaf.AVERAGE_METADATA_MESSAGE_OVERHEAD_SIZE, name, "Folder");
        eventProgressTree.addChild(folderEventProgressLeaf);
        transmissionSubmittor.askTransmissionOf(new Folder(newId, name, successfullyBackedUpChildren), folderEventProgressLeaf);
        // The result keeps all child results, not only those that carry an id.
        return IndexingResult.success(newId, newlyBackedUpChildren.values());
    }

    private Map<String, IndexingResult> doIndexChildren(Optional<FolderInHistory> folderInHistory, Path fullPath, UserInfo friend, EventProgressTree eventProgressTree) {
        // Try-with-resources closes the directory stream that Files.list opens.
        try (var directoryContent = Files.list(fullPath)) {
            // Children are keyed by file name. A child with no result, because its attributes are
            // unreadable or its type is unsupported, is dropped.
            return ParallelRunnerHelper.mapInParallelToMap(executor,
                    directoryContent.filter(path -> !isSystemFile(path)),
                    path -> path.getFileName().toString(),
                    path -> triggerBackupChild(path, folderInHistory, friend, eventProgressTree))
                    .entrySet()
                    .stream()
                    .filter(entry -> entry.getValue().isPresent())
                    .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().orElseThrow()));
        } catch (IOException | UncheckedIOException e) {
            // A directory that cannot be listed is treated as empty: with three children in
            // history, for example, the sizes 3 and 0 differ and a new, empty Folder is sent.
            logger.warn("unable to access directory: " + fullPath, e);
            return Collections.emptyMap();
        }
    }

    private Optional<IndexingResult> triggerBackupChild(Path path, Optional<FolderInHistory> folderInHistory, UserInfo friend, EventProgressTree eventProgressTree) {
        BasicFileAttributes attributes;
        try {
            // NOFOLLOW_LINKS makes a symlink report as a symlink instead of as its target, so
            // links go to the symlink indexer and are not followed.
            attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        } catch (IOException e) {
            logger.warn("Can't trigger backup for " + path + ": " + e.getMessage() + " (" + e.getClass().getSimpleName() + ")");
            return Optional.empty();
        }
        // The child's previous id is looked up by its name among the historic folder's children.
        Optional<UUID> childInHistory = folderInHistory.flatMap(historicFolder -> historicFolder.children().get(path.getFileName().toString()));
        if (attributes.isDirectory()) {
            // A subdirectory recurses into this same method with its own history.
            return Optional.of(index(path, childInHistory, friend, eventProgressTree));
        } else if (attributes.isRegularFile()) {
            return Optional.of(fileIndexer.index(path, childInHistory, friend, eventProgressTree));
        } else if (attributes.isSymbolicLink()) {
            return Optional.of(symlinkIndexer.index(path, childInHistory, eventProgressTree));
        } else {
            logger.warn("Can't backup " + path + " because it's neither a directory, file or symlink");
            return Optional.empty();
        }
    }

    private boolean isSystemFile(Path path) {
        // Matches on the entry's name alone, at any depth of the tree.
        return ignoredFiles.contains(path.toFile().getName());
    }

    private boolean isFolderUnchanged(ImmutableMap<String, UUID> childrenInHistory, Map<String, IndexingResult> currentChildren) {
        // Different child counts mean entries were added or removed, for example {a, b} in history
        // and {a, b, c} now.
        if (childrenInHistory.size() != currentChildren.size()) return false;
        for (var childName: childrenInHistory.keySet()) {
            // The key comes from the map's own key set, so a value is present.
            UUID uuidInHistory = childrenInHistory.get(childName).orElseThrow();
            Optional<UUID> currentUuid = Optional.ofNullable(currentChildren.get(childName))
                    .flatMap(IndexingResult::getUuid);
            // The folder counts as changed if a child is missing now, has no id, or has a new id.
            if (currentUuid.isEmpty() || !uuidInHistory.equals(currentUuid.get())) return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "FolderIndexer{}";
    }

    private record FolderInHistory(Folder folder, ImmutableMap<String, UUID> children) {
        /**
         * Loads the folder from the last backup, together with a map from name to id of its
         * children as found in the cache.
         */
        private static Optional<FolderInHistory> factory(Optional<UUID> folderId, LocalItemCache localItemCache) {
            if (folderId.isEmpty()) {
                return Optional.empty();
            }
            var folder = localItemCache.getDecrypted(folderId.get(), Folder.class);
            if (folder.isEmpty()) {
                return Optional.empty();
            }
            ImmutableMap<String, UUID> children = localItemCache.getDecrypted(folder.get().getChildren(), BackupItem.class).stream()
                    .collect(ImmutableMap.toImmutableMap(BackupItem::getName, BackupItem::getId));
            return Optional.of(new FolderInHistory(folder.get(), children));
        }
    }
}
