/*
 * Holds one directed link of a friendship: its id, the granting and receiving users and a byte
 * limit. It is immutable and built by Jackson through the annotated constructor. Friendship
 * matches links by comparing the ids of from and to. Equality covers all four fields and uses
 * User's full equality, so two links with the same user ids still differ if a user's addresses,
 * key or preference differ.
 */
package ch.jaldania.common.models.user;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * One direction of a friendship. The link from A to B exists once A has asked for or accepted the
 * friendship with B, and its storage limit is the number of bytes B may store on A's computer.
 */
public final class FriendLink {

    @JsonProperty("internalId")
    private final long internalId;
    @JsonProperty("from")
    private final User from;
    @JsonProperty("to")
    private final User to;
    @JsonProperty("storageLimit")
    private final long storageLimit;

    @JsonCreator
    public FriendLink(@JsonProperty("internalId") final long internalId,
                      @JsonProperty("from") final User from,
                      @JsonProperty("to") final User to,
                      @JsonProperty("storageLimit") final long storageLimit) {
        this.internalId = internalId;
        this.from = from;
        this.to = to;
        this.storageLimit = storageLimit;
    }

    public long getInternalId() {
        return internalId;
    }

    /**
     * The user who grants the storage.
     */
    public User getFrom() {
        return from;
    }

    /**
     * The user who may store data at {@link #getFrom()}.
     */
    public User getTo() {
        return to;
    }

    /**
     * Bytes that {@link #getTo()} may store on the computer of {@link #getFrom()}.
     */
    public long getStorageLimit() {
        return storageLimit;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof FriendLink other
                && internalId == other.internalId
                && Objects.equals(from, other.from)
                && Objects.equals(to, other.to)
                && storageLimit == other.storageLimit;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal links hash alike.
        return Objects.hash(internalId, from, to, storageLimit);
    }

    @Override
    public String toString() {
        // Nests User's text form, which leaves out the public key.
        return "FriendLink{" +
                "internalId=" + internalId +
                ", from=" + from +
                ", to=" + to +
                ", storageLimit=" + storageLimit +
                '}';
    }
}
