/*
 * Holds a symbolic link's name, target and last-modified time, and converts them to and from a
 * tagged binary form. The package-private constructor reads the tags in any order. getChildData
 * writes name, target and time into a buffer sized by getRequiredBytes.
 */
package ch.jaldania.client.services.entities.backup;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.UUID;

import lombok.Getter;

public class Symlink extends AbstractBackupEntity implements BackupItem {

    private static final byte NAME_ID = 110;
    @Getter
    private final String name;
    private static final byte TARGET_ID = 116;
    @Getter
    private final String target;
    private static final byte LAST_MODIFIED_ID = 109;
    @Getter
    private final long lastModified;

    public Symlink(final UUID id, final String name, final String target, final long lastModified) {
        super(id, (byte) 0);
        this.name = name;
        this.target = target;
        this.lastModified = lastModified;
    }

    Symlink(final UUID id, final ByteBuffer metadata) {
        super(id, getImplementationVersion(metadata));
        String name = null;
        String target = null;
        long lastModified = 0;
        // A repeated tag keeps its last value. An unknown tag moves the position back one byte so
        // it can be read again for the exception message.
        while (metadata.remaining() > 0) {
            switch (metadata.get()) {
                case NAME_ID -> name = bytesToString(readBytes(metadata));
                case TARGET_ID -> target = bytesToString(readBytes(metadata));
                case LAST_MODIFIED_ID -> lastModified = metadata.getLong();
                default -> {
                    metadata.position(metadata.position() -  1);
                    throw new RuntimeException("Could not unpack 'symlink' metadata: " +
                            new String(metadata.array()) + ", unknown ID " + (char) metadata.get());
                }
            }
        }
        // Name and target are required, and a missing one throws NullPointerException; a missing
        // time stays 0.
        this.name = Objects.requireNonNull(name);
        this.target = Objects.requireNonNull(target);
        this.lastModified = lastModified;
    }

    /**
     * For a name encoding to 4 bytes and a target encoding to 10 bytes this gives 9 + 15 + 9 = 33,
     * the exact size getChildData fills.
     */
    public static int getRequiredBytes(final String name, final String target) {
        return 5 + stringToBytes(name).length + // name
                5 + stringToBytes(target).length + // target
                9; // last modified
    }

    @Override
    protected byte[] getChildData() {
        final ByteBuffer byteBuffer = ByteBuffer.allocate(getRequiredBytes(name, target));
        writeBytes(byteBuffer, NAME_ID, stringToBytes(name));
        writeBytes(byteBuffer, TARGET_ID, stringToBytes(target));
        byteBuffer.put(LAST_MODIFIED_ID);
        byteBuffer.putLong(lastModified);
        return byteBuffer.array();
    }

    @Override
    public String toString() {
        return "Symlink{" +
                "name=" + name +
                ", target=" + target +
                ", lastModified=" + lastModified + "}";
    }
}
