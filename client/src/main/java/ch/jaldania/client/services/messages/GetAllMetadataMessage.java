/*
 * Kryo message requesting all metadata kept by a friend. It carries only the correlation id that
 * the requester later uses to match the reply parts.
 */
package ch.jaldania.client.services.messages;

import java.util.UUID;

/**
 * Asks a friend for all metadata it stores for the sender. Every part of the reply carries the
 * same correlation id.
 */
public class GetAllMetadataMessage extends AbstractMessage {

    /**
     * Final and set in both constructors, so it is never null and never changes after
     * construction.
     */
    private final UUID correlationId;

    /**
     * For kryo-serializing.
     */
    @Deprecated
    public GetAllMetadataMessage() {
        // A fresh random id never matches the id of a real request.
        this.correlationId = UUID.randomUUID();
    }

    public GetAllMetadataMessage(UUID correlationId) {
        // The caller chooses the id, and it should be fresh per request so that parts of different
        // replies cannot be mixed up.
        this.correlationId = correlationId;
    }

    public UUID getCorrelationId() {
        return correlationId;
    }

    @Override
    public String toString() {
        return "GetAllMetadataMessage{" +
                "correlationId=" + correlationId +
                '}';
    }
}
