/*
 * Indexes one symbolic link against the previous backup. When the cached entry from the last
 * backup has the same target and modification time, its id is reused. Otherwise a new Symlink with
 * a fresh random id goes to the transmission submittor, with a progress leaf attached to the
 * caller's tree. Any exception, including one from reading the link, becomes an uncategorized
 * failure rather than a total one, so the parents stay indexable.
 */
package ch.jaldania.client.services.backup.indexer;

import ch.jaldania.client.services.db.LocalItemCache;
import ch.jaldania.client.services.entities.backup.Symlink;
import ch.jaldania.client.services.events.progress.EventProgressLeaf;
import ch.jaldania.client.services.events.progress.EventProgressTree;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SymlinkIndexer {
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private final TransmissionSubmittor transmissionSubmittor;
    private final LocalItemCache localItemCache;

    public SymlinkIndexer(TransmissionSubmittor transmissionSubmittor, LocalItemCache localItemCache) {
        this.transmissionSubmittor = transmissionSubmittor;
        this.localItemCache = localItemCache;
    }

    public IndexingResult index(Path fullPath, Optional<UUID> idInLastBackup, EventProgressTree parentEventProgressTree) {
        try {
            String symlinkTargetOnDisk = Files.readSymbolicLink(fullPath).toString();
            // An empty id, or an id for which the cache has no Symlink, leaves this empty and
            // forces a new backup.
            Optional<Symlink> symlinkInLastBackup = ifPresent(idInLastBackup, this::getSymlinkFromCache);

            if (symlinkInLastBackup.isPresent() && isSymlinkUnchanged(symlinkInLastBackup.get(), fullPath.toFile(), symlinkTargetOnDisk)) {
                // unchanged since the last backup: reuse the existing entry
                return IndexingResult.success(symlinkInLastBackup.get().getId(), 0);
            } else {
                return doNewBackup(symlinkTargetOnDisk, fullPath.toFile(), parentEventProgressTree);
            }
        } catch (Exception e) {
            logger.warn("Error while indexing symlink " + fullPath, e);
            return IndexingResult.uncategorizedFailure(e);
        }
    }

    private Optional<Symlink> getSymlinkFromCache(UUID id) {
        return localItemCache.getDecrypted(id, Symlink.class);
    }

    /**
     * Flat-maps an Optional through a function that itself returns an Optional; an empty input
     * yields empty without calling the function.
     */
    private <A, B> Optional<B> ifPresent(Optional<A> optional, Function<A, Optional<B>> function) {
        return optional.map(function).orElseGet(Optional::empty);
    }

    private IndexingResult doNewBackup(String symlinkTarget, File ioFile, EventProgressTree parentEventProgressTree) {
        String name = ioFile.toPath().getFileName().toString();
        // The leaf is sized from Symlink.getRequiredBytes plus the average metadata message
        // overhead, and is attached to the parent before the symlink is submitted.
        EventProgressLeaf eventProgressLeaf = new EventProgressLeaf(Symlink.getRequiredBytes(name, symlinkTarget) + EventProgressLeaf.AVERAGE_METADATA_MESSAGE_OVERHEAD_SIZE, name, "Symlink");
        parentEventProgressTree.addChild(eventProgressLeaf);

        // A fresh id on every new backup, so a changed symlink gets a new entry instead of reusing
        // the old entry's id.
        UUID newId = UUID.randomUUID();
        transmissionSubmittor.askTransmissionOf(new Symlink(newId, name, symlinkTarget, ioFile.lastModified()), eventProgressLeaf);
        // Reports 0 bytes, as the reuse path does; the symlink's size goes into the progress leaf
        // instead.
        return IndexingResult.success(newId, 0);
    }

    /**
     * Both the target text and the modification time must match exactly; a change to either one
     * leads to a new backup.
     */
    private static boolean isSymlinkUnchanged(Symlink oldSymlink, File currentSymlink, String symlinkTargetOnDisk) {
        return Objects.equals(symlinkTargetOnDisk, oldSymlink.getTarget()) &&
                currentSymlink.lastModified() == oldSymlink.getLastModified();
    }

    @Override
    public String toString() {
        return "SymlinkIndexer{" +
                "transmissionSubmittor=" + transmissionSubmittor +
                ", localItemCache=" + localItemCache +
                '}';
    }
}
