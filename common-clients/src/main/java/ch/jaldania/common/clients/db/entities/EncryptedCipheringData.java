/*
 * A record that wraps the encrypted ciphering bytes which a friend keeps as metadata under a
 * fixed, shared id.
 */
package ch.jaldania.common.clients.db.entities;

import java.util.UUID;

/**
 * A user's ciphering data, encrypted, as a friend stores it: the friend keeps the bytes as a
 * {@link Metadata} under {@link #ID} and hands them back on request.
 *
 * @param data the JSON bytes of the client's encrypted ciphering data
 */
public record EncryptedCipheringData(byte[] data) {

    /**
     * The metadata id under which every friend stores the ciphering data. All clients of all
     * versions use it, so it must never change.
     */
    public static final UUID ID = UUID.fromString("00000000-0000-0000-0000-000000000001");

    @Override
    public String toString() {
        // Prints only the byte count. An array field would otherwise appear as the array's
        // identity and not its content.
        return "EncryptedCipheringData{" +
                "data=" + data.length + " bytes" +
                '}';
    }
}
