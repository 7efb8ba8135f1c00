/*
 * A JPA entity that links a shared Metadata row to one friend. It stores the kind of entity in the
 * metadata and a transmission status that only goes up. Both values are held as byte ids, and the
 * Type enum maps its id back when the type is read.
 */
package ch.jaldania.common.clients.db.entities;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import java.util.Arrays;

/**
 * Records that a metadata item is stored at a friend, with its type and how far its transmission
 * got. One metadata item may be cached for several friends.
 */
@Entity
public class CachedMetadata {
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE)
    @SuppressWarnings("UnusedVariable") //used in hibernate
    private final long id;
    /**
     * Loaded eagerly, so callers get plain Metadata objects that can still be sent after the
     * session is closed. Persisting a row also persists a new metadata item. Removing a row leaves
     * the metadata item, which other friends may share.
     */
    @ManyToOne(cascade = CascadeType.PERSIST)
    private final Metadata metadata;
    private final long friend;
    /**
     * Holds a Type id. getType turns it back into the enum value.
     */
    private final byte typeId;
    private byte transmissionStatus;

    /**
     * Used when JPA instantiates the entity; the values set here are placeholders.
     */
    public CachedMetadata() {
        this.id = -1;
        // A fresh Metadata is only a placeholder, which JPA replaces when it loads the entity.
        this.metadata = new Metadata();
        this.friend = -1;
        this.typeId = Type.OTHER.getId();
        this.transmissionStatus = TransmissionStatus.minimal().getId();
    }

    public CachedMetadata(final Metadata metadata, final long friend, final Type type, final TransmissionStatus transmissionStatus) {
        this.id = -1;
        this.metadata = metadata;
        this.friend = friend;
        this.typeId = type.getId();
        this.transmissionStatus = transmissionStatus.getId();
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public Type getType() {
        // Throws IllegalStateException for a stored id that no Type has, for example 4.
        return Type.fromId(typeId);
    }

    /**
     * Raises the status to the given one; a status that is already further stays. So a late
     * {@link TransmissionStatus#ON_THE_LINE} does not undo {@link TransmissionStatus#TRANSMITTED}.
     *
     * @return this, to be merged
     */
    public CachedMetadata setMinimalTransmissionStatus(final TransmissionStatus minimalTransmissionStatus) {
        // Compares byte ids, so a status with a lower id is ignored and the entity is returned
        // unchanged.
        if (minimalTransmissionStatus.getId() > transmissionStatus) {
            transmissionStatus = minimalTransmissionStatus.getId();
        }
        return this;
    }

    @Override
    public String toString() {
        return "CachedMetadata{" +
                "id=" + id +
                ", metadata=" + metadata +
                ", friend=" + friend +
                ", typeId=" + typeId +
                ", transmissionStatus=" + transmissionStatus +
                '}';
    }

    /**
     * The kind of backup entity a metadata item holds. The ids are stored, so they must never
     * change.
     */
    public enum Type {
        /**
         * The ids 1, 2 and 3 are each used only once, so fromId finds at most one match.
         */
        CONFIGURATION((byte) 1),
        EXECUTION((byte) 2),
        OTHER((byte) 3);

        private final byte id;

        Type(final byte id) {
            this.id = id;
        }

        public byte getId() {
            return id;
        }

        private static Type fromId(final byte id) {
            // A linear scan over the three values is enough. findAny returns the single match
            // because the ids are unique.
            return Arrays.stream(values())
                    .filter(type -> type.id == id)
                    .findAny()
                    .orElseThrow(() -> new IllegalStateException("Unknown metadata type id " + id));
        }
    }
}
