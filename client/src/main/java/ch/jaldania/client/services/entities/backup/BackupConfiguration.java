/*
 * Holds a backup configuration, a root path and a long friend value, and converts it to and from
 * tagged binary fields inside the AbstractBackupEntity format.
 */
package ch.jaldania.client.services.entities.backup;

import jakarta.validation.constraints.NotNull;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.microprofile.openapi.annotations.media.Schema;

@Schema(description = "configuration of a backup")
public class BackupConfiguration extends AbstractBackupEntity {

    /**
     * One-byte tags that mark each field in the serialized data; stored bytes can only be read
     * back while these stay unchanged.
     */
    private static final byte BACKUP_ROOT_ID = 'r';
    private static final byte BACKUP_FRIEND = 'f';

    @NotNull
    private final String backupRoot;
    @NotNull
    private final long friend;

    public BackupConfiguration(
            UUID id,
            String backupRoot,
            long friend) {
        super(id, (byte) 0);
        this.backupRoot = backupRoot;
        this.friend = friend;
    }

    /**
     * BackupEntityCreator calls this with the buffer just past the type byte. It reads the version
     * byte first, then tagged fields in any order until the buffer ends; a repeated tag overwrites
     * the earlier value.
     */
    BackupConfiguration(
            UUID id,
            ByteBuffer metadata) {
        super(id, getImplementationVersion(metadata));
        String backupRoot = null;
        // Boxed so that a missing field stays null and requireNonNull below rejects it with a
        // NullPointerException.
        Long friend = null;
        while (metadata.remaining() > 0) {
            final byte id_ = metadata.get();
            switch (id_) {
                case BACKUP_FRIEND:
                    friend = metadata.getLong();
                    break;
                case BACKUP_ROOT_ID:
                    backupRoot = bytesToString(readBytes(metadata));
                    break;
                default:
                    // Steps back one byte so the message can read and show the unknown tag.
                    metadata.position(metadata.position() - 1);
                    throw new RuntimeException("Could not unpack 'backup configuration' metadata: " + new String(metadata.array()) + ", unknown ID " + (char) metadata.get());
            }
        }
        this.backupRoot = Objects.requireNonNull(backupRoot);
        this.friend = Objects.requireNonNull(friend);
    }

    @Override
    protected byte[] getChildData() {
        byte[] backupRootByteArray = stringToBytes(backupRoot);
        // Layout is 'r', 4-byte length, UTF-8 root, 'f', 8-byte friend; a 2-byte root gives
        // 1+4+2+1+8 = 16 bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocate(
             INT_BYTE_COUNT + TYPE_IDENTIFIER_BYTE_COUNT + backupRootByteArray.length + TYPE_IDENTIFIER_BYTE_COUNT + LONG_BYTE_COUNT
        );
        writeBytes(byteBuffer, BACKUP_ROOT_ID, backupRootByteArray);
        byteBuffer.put(BACKUP_FRIEND);
        byteBuffer.putLong(friend);
        return byteBuffer.array();
    }

    public String getBackupRoot() {
        return backupRoot;
    }

    public long getFriend() {
        return friend;
    }

    @Override
    public String toString() {
        return "BackupConfiguration{" + "root=" + backupRoot + ", friend=" + friend + '}';
    }

}
