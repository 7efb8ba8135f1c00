/*
 * Value key that identifies one pending transmission by an optional metadata id, an optional data
 * hash and the friend's numeric id, for use in hash-based lookups.
 */
package ch.jaldania.client.services.backup.transmission.queue;

import ch.jaldania.common.models.user.UserInfo;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class JobKey {
    @Nullable
    private final UUID metadataId;
    /**
     * Compared and hashed by content with Arrays, so keys built from distinct arrays holding the
     * same bytes are equal; two null hashes also match.
     */
    private final byte @Nullable [] dataHash;
    /**
     * Only the id is kept, so friends with equal id() give equal keys whatever their other fields.
     */
    private final long friendId;

    public JobKey(@Nullable UUID metadataId, byte @Nullable [] dataHash, UserInfo friend) {
        this.metadataId = metadataId;
        this.dataHash = dataHash;
        this.friendId = friend.id();
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        JobKey jobKey = (JobKey) o;
        return friendId == jobKey.friendId && Objects.equals(metadataId, jobKey.metadataId) && Arrays.equals(dataHash, jobKey.dataHash);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(metadataId, friendId);
        result = 31 * result + Arrays.hashCode(dataHash);
        return result;
    }

    @Override
    public String toString() {
        return "JobKey{" +
                "metadataId=" + metadataId +
                ", dataHash=" + Arrays.toString(dataHash) +
                ", friendId=" + friendId +
                '}';
    }
}
