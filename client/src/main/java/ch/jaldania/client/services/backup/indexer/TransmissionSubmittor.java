/*
 * Indexers hand their work to this interface once it is prepared. SymlinkIndexer builds a Symlink
 * with a fresh random UUID and a progress leaf, adds the leaf to its parent tree, and only then
 * submits both.
 */
package ch.jaldania.client.services.backup.indexer;

import ch.jaldania.client.services.entities.backup.AbstractBackupEntity;
import ch.jaldania.client.services.entities.backup.BackupExecution;
import ch.jaldania.client.services.events.progress.EventProgressLeaf;
import ch.jaldania.client.services.events.progress.EventProgressTree;
import ch.jaldania.common.models.user.UserInfo;

import java.io.File;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Receives entities or files to be sent. Each submission carries the progress node that tracks it.
 */
public interface TransmissionSubmittor {
    void askTransmissionOf(AbstractBackupEntity entity, EventProgressLeaf eventProgressLeaf);
    /**
     * This overload takes a local id, a file, the user info and a whole progress tree, where the
     * entity overload takes a single leaf.
     */
    void askTransmissionOf(UUID localId, File fileToTransmit, UserInfo userInfo, EventProgressTree progressTree);
    /**
     * The BackupExecution comes as a Supplier, so the caller does not build it when it submits.
     */
    void askTransmissionAsLastElement(Supplier<BackupExecution> executionProvider, EventProgressLeaf eventProgressLeaf);
}
