/*
 * Carries the result of a dangling-data calculation: the backup entity ids and data block hashes
 * found dangling. The getters expose them as read-only set views.
 */
package ch.jaldania.client.services.backup.deleter;

import ch.jaldania.architecture.ActualValueIsImmutable;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

public class DanglingData {
    @ActualValueIsImmutable
    private final Set<UUID> metadataIds;
    @ActualValueIsImmutable
    private final Set<byte[]> dataHashes;

    DanglingData(Set<UUID> metadataIds, Set<byte[]> dataHashes) {
        // These wrap the sets passed in rather than copying them, so those sets back the views and
        // cannot be changed through the getters.
        this.metadataIds = Collections.unmodifiableSet(metadataIds);
        this.dataHashes = Collections.unmodifiableSet(dataHashes);
    }

    public Set<UUID> getMetadataIds() {
        return metadataIds;
    }

    public Set<byte[]> getDataHashes() {
        return dataHashes;
    }

    @Override
    public String toString() {
        return "DanglingData{" + metadataIds.size() + " metadatas, " + dataHashes.size() + " dataHashes}";
    }
}
