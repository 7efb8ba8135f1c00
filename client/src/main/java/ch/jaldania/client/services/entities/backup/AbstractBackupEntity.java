package ch.jaldania.client.services.entities.backup;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.validation.constraints.NotNull;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Base of all entities serialized by getData and parsed back through BackupEntityCreator. Equality
 * and hash depend only on the id.
 */
public abstract class AbstractBackupEntity {
    static final int TYPE_IDENTIFIER_BYTE_COUNT = Byte.BYTES;
    static final int INT_BYTE_COUNT = Integer.BYTES;
    static final int LONG_BYTE_COUNT = Long.BYTES;
    private static final Charset CHARSET = StandardCharsets.UTF_8;
    /**
     * Supplies the type byte for getData, so every concrete subclass must be registered there or
     * serialization throws.
     */
    private static final BackupEntityCreator BACKUP_ENTITY_CREATOR = new BackupEntityCreator();

    @NotNull
    private final UUID id;
    private final byte implementationVersion;

    /**
     * A UUID is written as two longs: 16 bytes.
     */
    protected static final int UUID_BYTE_COUNT = 2 * Long.BYTES;

    protected AbstractBackupEntity(UUID id, byte implementationVersion) {
        this.id = id;
        this.implementationVersion = implementationVersion;
    }

    public UUID getId() {
        return id;
    }

    public byte getImplementationVersion() {
        return implementationVersion;
    }

    /**
     * Consumes the version byte, so it must be the first read after the creator has taken the type
     * byte.
     */
    static protected byte getImplementationVersion(ByteBuffer serializedMetadata) {
        return serializedMetadata.get();
    }

    /**
     * Marshalls this Entity towards a byte array. The resulting byte array has the following format:
     *
     * <ul><li>First byte: Encodes the object class. Identifies the entity type.</li>
     * <li>Second byte: Stores the version of the implementation of this class.</li>
     * <li>Remaining bytes as defined in {@link #getChildData} - each sub-object starting with a unique ID and
     * containing the length of the sub-object (only for variably sized sub-objects).</li>
     * </ul>
     * A subclass only has to implement the sub-object for this entity.
     *
     * All subclasses of this class can be parsed using {@link BackupEntityCreator}.
     *
     * @return The byte array of these data.
     */
    @JsonIgnore
    public byte[] getData() {
        byte[] childData = getChildData();
        // one byte for the type identifier, one byte for the implementation version
        ByteBuffer ret = ByteBuffer.allocate(TYPE_IDENTIFIER_BYTE_COUNT + Byte.BYTES + childData.length);
        ret.put(BACKUP_ENTITY_CREATOR.getClassId(this.getClass()));
        ret.put(this.implementationVersion);
        ret.put(childData);
        return ret.array();
    }

    /**
     * @return The sub-object, starting with a unique ID and containing the length of the sub-object (only for variably sized sub-objects).
     */
    @JsonIgnore
    protected abstract byte[] getChildData();

    protected static void writeUUID(ByteBuffer byteBuffer, byte id, UUID uuid) {
        byteBuffer.put(id);
        writeUUID(byteBuffer, uuid);
    }

    private static void writeUUID(ByteBuffer byteBuffer, UUID uuid) {
        byteBuffer.putLong(uuid.getMostSignificantBits());
        byteBuffer.putLong(uuid.getLeastSignificantBits());
    }

    /**
     * Reads a 4-byte length prefix, then that many bytes. A length beyond the remaining bytes
     * throws BufferUnderflowException.
     */
    protected byte[] readBytes(ByteBuffer byteBuffer) {
        int length = byteBuffer.getInt();
        byte[] ret = new byte[length];
        byteBuffer.get(ret);
        return ret;
    }

    /**
     * Counterpart of readBytes: id byte, 4-byte length, payload.
     */
    protected void writeBytes(ByteBuffer byteBuffer, byte id, byte[] bytes) {
        byteBuffer.put(id);
        byteBuffer.putInt(bytes.length);
        byteBuffer.put(bytes);
    }

    protected void writeLong(ByteBuffer byteBuffer, byte id, long value) {
        byteBuffer.put(id);
        byteBuffer.putLong(value);
    }

    protected String bytesToString(byte[] bytes) {
        return new String(bytes, CHARSET);
    }

    protected static byte[] stringToBytes(String string) {
        return string.getBytes(CHARSET);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Two entities with the same id are equal even if their other fields differ.
        return (o instanceof AbstractBackupEntity that) && id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

}
