/*
 * Builds a UUID from the next 16 bytes of a buffer.
 */
package ch.jaldania.common.services;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Reads UUIDs from binary data.
 */
public final class UUIDService {

    private UUIDService() {
    }

    /**
     * Reads the most and then the least significant long in the buffer's byte order, advancing the
     * position by 16 bytes.
     */
    public static UUID getUUID(final ByteBuffer buffer) {
        // Throws BufferUnderflowException if fewer than 8 bytes remain for either read; the two
        // reads must come in the same order as the bytes were written.
        long mostSignificantBits = buffer.getLong();
        long leastSignificantBits = buffer.getLong();
        return new UUID(mostSignificantBits, leastSignificantBits);
    }
}
