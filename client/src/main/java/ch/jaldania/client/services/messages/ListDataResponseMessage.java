/*
 * Carries one slice of a list of raw hash byte arrays, split into parts in the same way as
 * GetAllMetadataResponseMessage. The correlation id ties parts of one reply together, and the part
 * number and total count place this slice. The hashes are read only through the test-only getter.
 * The other fields and toString are used generally.
 */
package ch.jaldania.client.services.messages;

import ch.jaldania.architecture.NotThreadSafe;
import ch.jaldania.architecture.NotThreadSafeReason;

import java.util.ArrayList;
import java.util.Base64;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jetbrains.annotations.TestOnly;

@NotThreadSafe(reason = NotThreadSafeReason.kryoTransferableEntity)
public class ListDataResponseMessage extends AbstractMessage {

    /**
     * Each element is a raw hash, with no fixed length enforced here.
     */
    private final ArrayList<byte[]> hashes;
    private final UUID correlationId;
    private final int partNumber;
    private final int totalNumberOfParts;

    /**
     * For kryo-serializing.
     */
    @Deprecated
    public ListDataResponseMessage() {
        // Kryo defaults: no hashes, part 0 of 1, with a random correlation id.
        this.hashes = new ArrayList<>(0);
        this.correlationId = UUID.randomUUID();
        this.partNumber = 0;
        this.totalNumberOfParts = 1;
    }

    public ListDataResponseMessage(ArrayList<byte[]> hashes, UUID correlationId, int partNumber, int totalNumberOfParts) {
        this.hashes = hashes;
        this.correlationId = correlationId;
        this.partNumber = partNumber;
        this.totalNumberOfParts = totalNumberOfParts;
    }

    /**
     * Exposes the internal list directly, with no copy.
     */
    @TestOnly
    public ArrayList<byte[]> getHashes() {
        return hashes;
    }

    public UUID getCorrelationId() {
        return correlationId;
    }

    public int getPartNumber() {
        return partNumber;
    }

    public int getTotalNumberOfParts() {
        return totalNumberOfParts;
    }

    @Override
    public String toString() {
        // Each hash is Base64-encoded, because byte[] has no readable toString; for example the
        // bytes 0, 1, 2 print as "AAEC".
        return "ListDataResponseMessage{" +
                "hashes=" + hashes.stream().map(hash -> Base64.getEncoder().encodeToString(hash)).collect(Collectors.joining(", ")) +
                ", correlationId=" + correlationId +
                ", partNumber=" + partNumber +
                ", totalNumberOfParts=" + totalNumberOfParts +
                '}';
    }

}
