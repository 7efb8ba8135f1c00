/*
 * Reply to a GetUsedBytesMessage, giving the byte count the remote reports as already stored, as a
 * long.
 */
package ch.jaldania.client.services.messages;

public class GetUsedBytesResponseMessage extends AbstractMessage {

    private final long usedBytes;

    /**
     * For kryo-serializing.
     */
    @Deprecated
    public GetUsedBytesResponseMessage() {
        // Defaults to zero bytes used.
        this.usedBytes = 0;
    }

    public GetUsedBytesResponseMessage(long usedBytes) {
        this.usedBytes = usedBytes;
    }

    public long getUsedBytes() {
        return usedBytes;
    }

    @Override
    public String toString() {
        return "GetUsedBytesResponseMessage{" +
                "usedBytes=" + usedBytes +
                '}';
    }
}
