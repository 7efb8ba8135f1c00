/*
 * Orders delivery states by an explicit byte id rather than by declaration position, so reordering
 * the constants cannot change the meaning of stored rows. minimal() supplies the lowest id for
 * queries that want every status.
 */
package ch.jaldania.common.clients.db.entities;

import java.util.Arrays;
import java.util.Comparator;

/**
 * How far an item has got on its way to a friend. The ids are stored in the database and compared
 * there with {@code >=}, so a later status has a higher id, and an id must never change.
 */
public enum TransmissionStatus {
    /**
     * Sent to the friend, not yet confirmed.
     */
    ON_THE_LINE((byte) 1),
    /**
     * The friend confirmed that it stored the item.
     */
    TRANSMITTED((byte) 2);

    private final byte id;

    TransmissionStatus(final byte id) {
        this.id = id;
    }

    public byte getId() {
        return id;
    }

    /**
     * The status with the smallest id, so a threshold of it matches every status.
     */
    public static TransmissionStatus minimal() {
        // Compares ids, not ordinals, so the result follows the stored ordering; orElseThrow could
        // only fail for an enum with no constants.
        return Arrays.stream(values())
                .min(Comparator.comparingInt(TransmissionStatus::getId))
                .orElseThrow();
    }
}
