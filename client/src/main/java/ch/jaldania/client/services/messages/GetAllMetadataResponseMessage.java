/*
 * Carries one slice of a metadata list sent back to a remote. Alongside the slice it holds the
 * correlation id, the part number and the total part count that place the slice within a
 * multi-part reply. Kryo can build an instance through the deprecated no-argument constructor.
 * Code otherwise fills all four values through the full constructor and reads them back through
 * the getters.
 */
package ch.jaldania.client.services.messages;

import ch.jaldania.architecture.NotThreadSafe;
import ch.jaldania.architecture.NotThreadSafeReason;
import ch.jaldania.common.clients.db.entities.Metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@NotThreadSafe(reason = NotThreadSafeReason.kryoTransferableEntity)
public class GetAllMetadataResponseMessage extends AbstractMessage {

    private final ArrayList<Metadata> metadata;
    private final UUID correlationId;
    private final int partNumber;
    private final int totalNumberOfParts;

    /**
     * Default constructor for kryo-serializing.
     */
    @Deprecated
    public GetAllMetadataResponseMessage() {
        // The defaults describe a lone empty part, part 0 of 1, under a fresh random correlation
        // id.
        this.metadata = new ArrayList<>(0);
        this.correlationId = UUID.randomUUID();
        this.partNumber = 0;
        this.totalNumberOfParts = 1;
    }

    /**
     * The list is stored as given, not copied, so later changes by the caller show up in this
     * message.
     */
    public GetAllMetadataResponseMessage(ArrayList<Metadata> metadata, UUID correlationId, int partNumber, int totalNumberOfParts) {
        this.metadata = metadata;
        this.correlationId = correlationId;
        this.partNumber = partNumber;
        this.totalNumberOfParts = totalNumberOfParts;
    }

    /**
     * Returns the internal list itself, only typed as List.
     */
    public List<Metadata> getMetadata() {
        return metadata;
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
        return "GetAllMetadataResponseMessage{" +
                "metadata=" + metadata +
                ", correlationId=" + correlationId +
                ", partNumber=" + partNumber +
                ", totalNumberOfParts=" + totalNumberOfParts +
                '}';
    }
}
