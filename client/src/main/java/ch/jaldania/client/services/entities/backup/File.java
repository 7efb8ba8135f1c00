/*
 * Holds the metadata of one backed-up file and converts it to and from a tagged binary form, where
 * each one-byte tag is followed by its value. The public constructor builds a new entry. The
 * package-private constructor walks a metadata buffer tag by tag. getChildData writes the fields
 * back into a buffer sized exactly for them. Fields at their defaults, meaning a block size equal
 * to DEFAULT_BLOCK_SIZE or absent encryption data, are not written, and the parser starts from the
 * same defaults, so writing and reading back give the same values.
 */
package ch.jaldania.client.services.entities.backup;

import ch.jaldania.architecture.ImmutableList;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.Getter;
import org.jetbrains.annotations.Nullable;

public class File extends AbstractBackupEntity implements BackupItem {

    public static final int AVERAGE_FILE_METADATA_SIZE = 80;
    private static final byte NAME_ID = 110;
    @Getter
    private final String name;
    private static final byte LAST_MODIFIED_ID = 109;
    @Getter
    private final long lastModified;
    private static final byte SIZE_ID = 115;
    @Getter
    private final long size;
    private static final byte BLOCK_SIZE_ID = 98;
    /**
     * A block size equal to this value is never written by getChildData and needs no tag when
     * parsing, because the parser starts from it.
     */
    public static final int DEFAULT_BLOCK_SIZE = 1_000_000;
    @Getter
    private final int blockSize;
    private static final byte ENCRYPTION_STRATEGY = 101;
    /**
     * Present together with initializationVector or absent together; isLevel2Encrypted throws when
     * only one of the two is set.
     */
    private final @Nullable Byte encryptionStrategyId;
    private static final byte INITIALIZATION_VECTOR_ID = 105;
    private final byte @Nullable [] initializationVector;
    private static final byte HASHES_ID = 104;
    /**
     * One hash per data block, kept in the order its tags appear in the metadata.
     */
    @Getter
    private final ImmutableList<byte[]> hashesOfDatablocks;

    /**
     * Uses implementation version 0 and the default block size. The strategy id is a primitive and
     * the vector must be non-null, so a File made here always has both encryption fields and
     * isLevel2Encrypted returns true.
     */
    public File(final UUID id, final String name, final long lastModified, final long size,
            final byte encryptionStrategyId, final byte[] initializationVector, final ImmutableList<byte[]> hashesOfDatablocks) {
        super(id, (byte) 0);
        this.name = name;
        this.lastModified = lastModified;
        this.size = size;
        blockSize = DEFAULT_BLOCK_SIZE;
        this.encryptionStrategyId = encryptionStrategyId;
        this.initializationVector = Objects.requireNonNull(initializationVector);
        this.hashesOfDatablocks = hashesOfDatablocks;
    }

    @SuppressWarnings("OverlyComplexMethod")
    File(final UUID id, final ByteBuffer metadata) {
        // getImplementationVersion runs in the super call, before the tag loop, so the loop starts
        // from wherever that call leaves the buffer position.
        super(id, getImplementationVersion(metadata));
        String name = null;
        long lastModified = 0;
        long size = 0;
        int blockSize = DEFAULT_BLOCK_SIZE;
        Byte encryptionStrategyId = null;
        byte[] initializationVector = null;
        final List<byte[]> hashesOfDatablocks = new ArrayList<>();

        // Tags may come in any order, and a repeated tag overwrites the earlier value, except
        // hashes, which are appended. A value cut short by the end of the buffer makes the get
        // call throw BufferUnderflowException.
        while (metadata.remaining() > 0) {
            switch (metadata.get()) {
                case NAME_ID -> name = bytesToString(readBytes(metadata));
                case LAST_MODIFIED_ID -> lastModified = metadata.getLong();
                case SIZE_ID -> size = metadata.getLong();
                case BLOCK_SIZE_ID -> blockSize = metadata.getInt();
                case ENCRYPTION_STRATEGY -> encryptionStrategyId = metadata.get();
                case INITIALIZATION_VECTOR_ID -> initializationVector = readBytes(metadata);
                case HASHES_ID -> hashesOfDatablocks.add(readBytes(metadata));
                default -> {
                    // Steps back one byte so the unknown tag can be read again for the exception
                    // message.
                    metadata.position(metadata.position() -  1);
                    throw new RuntimeException("Could not unpack 'file' metadata: " +
                            new String(metadata.array()) + ", unknown ID " + (char) metadata.get());
                }
            }
        }

        // Metadata without a name tag fails here with NullPointerException, while lastModified and
        // size fall back to 0.
        this.name = Objects.requireNonNull(name);
        this.lastModified = lastModified;
        this.size = size;
        this.blockSize = blockSize;
        this.encryptionStrategyId = encryptionStrategyId;
        this.initializationVector = initializationVector;
        this.hashesOfDatablocks = new ImmutableList<>(hashesOfDatablocks);
    }

    @Override
    protected byte[] getChildData() {
        final byte[] nameByteArray = stringToBytes(name);
        // For three 32-byte hashes this sums to 3 × 37 = 111.
        final int hashesByteCount = hashesOfDatablocks.stream().mapToInt(byteArray -> 5 + byteArray.length).sum();
        final int initializationVectorByteCount = initializationVector == null ? 0 : 5 + initializationVector.length;

        // The size counts 5 bytes per length-prefixed field plus its content, a tag plus 8 bytes
        // per long, 5 bytes for a block size other than the default and 2 for a strategy id.
        // Example: a 5-byte name, no strategy, no vector and two 32-byte hashes give 10 + 9 + 9
        // + 74 = 102 bytes.
        final ByteBuffer byteBuffer = ByteBuffer.allocate(5 + nameByteArray.length +
                (1+8) + (1+8) + (blockSize == DEFAULT_BLOCK_SIZE ? 0 : 1+4) +
                (encryptionStrategyId == null ? 0 : 2) + initializationVectorByteCount + hashesByteCount);

        writeBytes(byteBuffer, NAME_ID, nameByteArray);
        byteBuffer.put(LAST_MODIFIED_ID);
        byteBuffer.putLong(lastModified);
        byteBuffer.put(SIZE_ID);
        byteBuffer.putLong(size);
        if (blockSize != DEFAULT_BLOCK_SIZE) {
            byteBuffer.put(BLOCK_SIZE_ID);
            byteBuffer.putInt(blockSize);
        }
        if (encryptionStrategyId != null) {
            byteBuffer.put(ENCRYPTION_STRATEGY);
            byteBuffer.put(encryptionStrategyId);
        }
        if (initializationVector != null)
            writeBytes(byteBuffer, INITIALIZATION_VECTOR_ID, initializationVector);
        for (final byte[] hash : hashesOfDatablocks)
            writeBytes(byteBuffer, HASHES_ID, hash);

        // The buffer was allocated at the exact size, so its whole backing array is the encoded
        // data.
        return byteBuffer.array();
    }

    public Optional<Byte> getEncryptionStrategyId() {
        return Optional.ofNullable(encryptionStrategyId);
    }

    public Optional<byte[]> getInitializationVector() {
        return Optional.ofNullable(initializationVector);
    }

    /**
     * Returns false when neither field is set and true when both are. With exactly one set, for
     * example a strategy id and a null vector, control falls through to the exception.
     */
    public boolean isLevel2Encrypted() {
        if (encryptionStrategyId == null) {
            // both fields must be set together or both be unset
            if (initializationVector == null)
                return false;
        }
        else if (initializationVector != null)
            return true;

        throw new IllegalStateException("Both encryptionStrategyId and initializationVector should be set or not set, but only one was: " +
                encryptionStrategyId + "/" + (initializationVector == null ? "null" : initializationVector.length));
    }

    @Override
    public String toString() {
        return "File{" +
                "name=" + name +
                ", lastModified=" + lastModified +
                ", size=" + size +
                "," + hashesOfDatablocks.size() + " datablocks}";
    }
}
