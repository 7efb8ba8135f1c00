/*
 * Holds the metadata of one backed-up folder, meaning its name and the ids of its direct children,
 * and converts it to and from a tagged binary form. The public constructor takes an ImmutableList
 * of child ids. The package-private one reads one name tag and any number of child tags.
 * getChildData writes them back into a buffer sized by getRequiredBytes.
 */
package ch.jaldania.client.services.entities.backup;

import ch.jaldania.architecture.ActualValueIsImmutable;
import ch.jaldania.architecture.ImmutableList;
import ch.jaldania.common.services.UUIDService;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import lombok.Getter;

public class Folder extends AbstractBackupEntity implements BackupItem, RecursiveBackupEntity {

    private static final byte NAME_ID = 110;

    @Getter
    private final String name;

    private static final byte CHILDREN_ID = 99;

    /**
     * The Lombok getter fulfils RecursiveBackupEntity.getChildren, and the order is that of the
     * given list or of the child tags.
     */
    @Getter
    @ActualValueIsImmutable
    private final List<UUID> children;

    public Folder(final UUID id, final String name, final ImmutableList<UUID> children) {
        super(id, (byte) 0);
        this.name = name;
        this.children = children.getView();
    }

    Folder(final UUID id, final ByteBuffer metadata) {
        super(id, getImplementationVersion(metadata));
        String name = null;
        final List<UUID> children = new ArrayList<>();
        while (metadata.remaining() > 0) {
            switch (metadata.get()) {
                case NAME_ID -> name = bytesToString(readBytes(metadata));
                // Each child tag adds one id in stored order; a folder with no child tags gets an
                // empty list.
                case CHILDREN_ID -> children.add(UUIDService.getUUID(metadata));
                default -> {
                    metadata.position(metadata.position() -  1);
                    throw new RuntimeException("Could not unpack 'folder' metadata: " +
                            new String(metadata.array()) + ", unknown ID " + (char) metadata.get());
                }
            }
        }
        this.children = Collections.unmodifiableList(children);
        this.name = Objects.requireNonNull(name);
    }

    /**
     * A name that encodes to 4 bytes with 3 children needs 5 + 4 + 3 × 17 = 60 bytes, the exact
     * size getChildData fills.
     */
    public static int getRequiredBytes(final String name, final int amountOfChildren) {
        return 5 + stringToBytes(name).length + amountOfChildren * 17;
    }

    @Override
    protected byte[] getChildData() {
        final ByteBuffer byteBuffer = ByteBuffer.allocate(getRequiredBytes(name, children.size()));
        writeBytes(byteBuffer, NAME_ID, stringToBytes(name));
        for (final UUID child : children)
            writeUUID(byteBuffer, CHILDREN_ID, child);
        return byteBuffer.array();
    }

    @Override
    public String toString() {
        return "Folder{" +
                "name=" + name +
                ", " + children.size() + " children}";
    }
}
