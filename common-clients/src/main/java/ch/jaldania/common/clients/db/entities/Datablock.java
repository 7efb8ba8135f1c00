/*
 * A datablock value that holds a hash and the data it was computed over. filepathFromHash and
 * hashFromPath map a hash to a two-level relative file path and back, using only lowercase hex.
 * maybeReachesMaxMessageSize gives a rough check of whether the block and its metadata fit into
 * one message.
 */
package ch.jaldania.common.clients.db.entities;

import java.nio.file.Path;
import java.util.HexFormat;
import java.util.Optional;

/**
 * A block of a file's encrypted content with its SHA-256 hash. It is sent to friends with Kryo and
 * stored by a friend as one file named by the hash (see {@link #filepathFromHash(byte[])}).
 */
public class Datablock {
    /**
     * First segment of every datablock file path, followed by the first two hex digits of the hash.
     */
    static final String PATH_PREFIX = "d_";
    /**
     * HexFormat.of() writes lowercase digits, which hashFromPath depends on.
     */
    private static final HexFormat HEX = HexFormat.of();
    /**
     * The limit both sender and receiver put on one serialized and signed message.
     */
    private static final int MAX_MESSAGE_SIZE = 1_100_000;
    /**
     * Room for everything in a message besides the two byte arrays: Kryo's class ids and lengths,
     * the hash, and the signature wrapper with the sender.
     */
    private static final int MESSAGE_OVERHEAD_RESERVE = 10_000;

    private final byte[] hash;
    private final byte[] data;

    /**
     * Used by Kryo; the values set here are placeholders.
     */
    public Datablock() {
        // Empty arrays keep toString and the size check working until Kryo sets the real values.
        this.hash = new byte[0];
        this.data = new byte[0];
    }

    /**
     * Both arrays are kept as passed rather than copied.
     */
    public Datablock(final byte[] hash, final byte[] data) {
        this.hash = hash;
        this.data = data;
    }

    public byte[] getHash() {
        return hash;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * @return the path relative to a friend's storage directory, see {@link #filepathFromHash(byte[])}
     */
    public Path getFilepath() {
        return filepathFromHash(hash);
    }

    /**
     * For example "d_9f/9f86d0...": the prefix with the first two hex digits as a folder, then the
     * whole hash as lowercase hex.
     */
    public static Path filepathFromHash(final byte[] hash) {
        final String name = HEX.formatHex(hash);
        // The hash {1} gives "d_01/01". An empty hash gives an empty name, and substring then
        // throws StringIndexOutOfBoundsException.
        return Path.of(PATH_PREFIX + name.substring(0, 2), name);
    }

    /**
     * The exact inverse of {@link #filepathFromHash(byte[])}, judged by the last two path segments
     * only, so it reads nothing from the disk. Directories and foreign files give empty.
     */
    public static Optional<byte[]> hashFromPath(final Path path) {
        final Path fileName = path.getFileName();
        final Path parent = path.getParent();
        // A path such as "01" has no parent segment, so it cannot be a datablock path.
        if (fileName == null || parent == null || parent.getFileName() == null) {
            return Optional.empty();
        }
        final String name = fileName.toString();
        // Lowercase only: parseHex also accepts uppercase digits, which map to another path.
        if (name.length() < 2 || name.length() % 2 != 0 || !name.chars().allMatch(c -> (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))
                || !parent.getFileName().toString().equals(PATH_PREFIX + name.substring(0, 2))) {
            return Optional.empty();
        }
        return Optional.of(HEX.parseHex(name));
    }

    /**
     * Whether an AddMetadataAndDataMessage with this block and the given metadata may exceed the
     * maximum message size. It errs on the side of true.
     */
    public boolean maybeReachesMaxMessageSize(final Metadata metadata) {
        // The long cast keeps the sum from overflowing int. For example, 1,000,000 data bytes + 32
        // hash bytes + 100 metadata bytes + 10,000 = 1,010,132, which does not exceed 1,100,000,
        // so the result is false.
        return (long) data.length + hash.length + metadata.getData().length + MESSAGE_OVERHEAD_RESERVE > MAX_MESSAGE_SIZE;
    }

    @Override
    public String toString() {
        return "Datablock{" +
                "hash=" + HEX.formatHex(hash) +
                ", data=" + data.length + " bytes" +
                '}';
    }
}
