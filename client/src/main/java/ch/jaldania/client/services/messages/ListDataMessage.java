/*
 * Kryo message that asks for the stored datablock hashes. It carries only the correlation id the
 * requester uses to match the reply parts.
 */
package ch.jaldania.client.services.messages;

import java.util.UUID;

/**
 * Asks a friend for the hashes of all datablocks it stores for the sender. Every part of the
 * reply carries the same correlation id.
 */
public class ListDataMessage extends AbstractMessage {

    /**
     * Final and set in both constructors, so it is never null and never changes after
     * construction.
     */
    private final UUID correlationId;

    /**
     * For kryo-serializing.
     */
    @Deprecated
    public ListDataMessage() {
        // A fresh random id never matches the id of a real request.
        this.correlationId = UUID.randomUUID();
    }

    public ListDataMessage(UUID correlationId) {
        // The caller chooses the id, and it should be fresh per request so that parts of different
        // replies cannot be mixed up.
        this.correlationId = correlationId;
    }

    public UUID getCorrelationId() {
        return correlationId;
    }

    @Override
    public String toString() {
        return "ListDataMessage{" +
                "correlationId=" + correlationId +
                '}';
    }
}
