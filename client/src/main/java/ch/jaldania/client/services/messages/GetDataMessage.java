/*
 * Kryo message that names one datablock by its hash. It is marked not thread-safe because it
 * carries a bare array.
 */
package ch.jaldania.client.services.messages;

import ch.jaldania.architecture.NotThreadSafe;
import ch.jaldania.architecture.NotThreadSafeReason;

import java.util.Base64;

/**
 * Asks a friend for one datablock by its hash. The friend always answers with a
 * GetDataResponseMessage, which is empty if it does not hold the block.
 */
@NotThreadSafe(reason = NotThreadSafeReason.kryoTransferableEntity)
public class GetDataMessage extends AbstractMessage {

    /**
     * Never null: the no-arg constructor gives an array of length zero.
     */
    private final byte[] hash;

    /**
     * For kryo-serializing.
     */
    @Deprecated
    public GetDataMessage() {
        this.hash = new byte[0];
    }

    public GetDataMessage(byte[] hash) {
        // The caller's array is stored as it is, so later changes to it show in this message.
        this.hash = hash;
    }

    /**
     * Returns the array itself, not a copy.
     */
    public byte[] getHash() {
        return hash;
    }

    @Override
    public String toString() {
        // The hash is printed as Base64, because the default array toString shows only the
        // identity.
        return "GetDataMessage{" +
                "hash=" + Base64.getEncoder().encodeToString(hash) +
                '}';
    }
}
