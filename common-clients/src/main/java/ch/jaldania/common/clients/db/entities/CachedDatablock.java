/*
 * A JPA entity that keeps one datablock hash per friend together with a transmission status stored
 * as a byte id. The status can only move up through setMinimalTransmissionStatus, and the returned
 * entity is meant to be merged afterwards.
 */
package ch.jaldania.common.clients.db.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.util.HexFormat;

/**
 * Records that the datablock with a hash is stored at a friend, and how far its transmission got.
 */
@Entity
public class CachedDatablock {
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE)
    @SuppressWarnings("UnusedVariable") //used in hibernate
    private final long id;
    /**
     * A SHA-256 hash, 32 bytes, so the default binary column fits.
     */
    private final byte[] hash;
    private final long friend;
    /**
     * Stored as the status's byte id, so that higher ids can be compared as further progress.
     */
    private byte transmissionStatus;

    /**
     * Used when JPA instantiates the entity; the values set here are placeholders.
     */
    public CachedDatablock() {
        this.id = -1;
        // The empty array only keeps the final field set until JPA fills in the real values.
        this.hash = new byte[0];
        this.friend = -1;
        this.transmissionStatus = TransmissionStatus.minimal().getId();
    }

    /**
     * The hash array is kept as passed rather than copied.
     */
    public CachedDatablock(final byte[] hash, final long friend, final TransmissionStatus transmissionStatus) {
        this.id = -1;
        this.hash = hash;
        this.friend = friend;
        this.transmissionStatus = transmissionStatus.getId();
    }

    public byte[] getHash() {
        return hash;
    }

    /**
     * Raises the status to the given one; a status that is already further stays.
     *
     * @return this, to be merged
     */
    public CachedDatablock setMinimalTransmissionStatus(final TransmissionStatus minimalTransmissionStatus) {
        // For example, a stored id of 2 stays at 2 when 1 is given, and becomes 3 when 3 is given.
        // An equal id changes nothing.
        if (minimalTransmissionStatus.getId() > transmissionStatus) {
            transmissionStatus = minimalTransmissionStatus.getId();
        }
        return this;
    }

    @Override
    public String toString() {
        return "CachedDatablock{" +
                "id=" + id +
                ", hash=" + HexFormat.of().formatHex(hash) +
                ", friend=" + friend +
                ", transmissionStatus=" + transmissionStatus +
                '}';
    }
}
