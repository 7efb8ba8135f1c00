/*
 * Records one run of a backup: its configuration, start and finish times, increment and total byte
 * counts, and root folder id. Like the other entities, it writes its fields as tagged values after
 * the AbstractBackupEntity header. The package-private constructor parses them back, and the
 * fields may appear in any order. Times are stored as length-prefixed ISO_DATE_TIME text, UUIDs as
 * two longs, and counts as 8-byte longs.
 */
package ch.jaldania.client.services.entities.backup;

import ch.jaldania.common.services.UUIDService;

import java.nio.ByteBuffer;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.UUID;

public class BackupExecution extends AbstractBackupEntity {

    public static final int AVERAGE_BACKUP_EXECUTION_METADATA_SIZE = 162;

    /**
     * In serialized data each field follows its one-byte tag, and the parser switches on these
     * tags, so no two fields may share one.
     */
    private static final byte BACKUP_CONFIGURATION_ID = 'c';
    private final UUID backupConfigurationId;
    private static final byte STARTED_TIME_ID = 's';
    private final ZonedDateTime startedTime;
    private static final byte FINISHED_TIME_ID = 'f';
    private final ZonedDateTime finishedTime;
    private static final byte TOTAL_INCREMENT_BYTES_ID = 'i';
    private final long totalIncrementBytes;
    private static final byte TOTAL_BACKUP_BYTES_ID = 'b';
    private final long totalBackupBytes;
    private static final byte ROOT_FOLDER_ID = 'r';
    private final UUID rootFolderId;

    // Constructor for creating new BackupExecutions
    public BackupExecution(
            UUID id,
            UUID backupConfigurationId,
            ZonedDateTime startedTime,
            ZonedDateTime finishedTime,
            long totalIncrementBytes,
            long totalBackupBytes,
            UUID rootFolderId
    ) {
        // New executions start at implementation version 0, which getData writes after the type
        // byte.
        super(id, (byte) 0);
        this.backupConfigurationId = backupConfigurationId;
        this.startedTime = startedTime;
        this.finishedTime = finishedTime;
        this.totalIncrementBytes = totalIncrementBytes;
        this.totalBackupBytes = totalBackupBytes;
        this.rootFolderId = rootFolderId;
    }

    // Constructor for creating BackupExecutions from {@link BackupEntityCreator}
    BackupExecution(
            UUID id,
            ByteBuffer metadata) {
        // Reads the version byte first, because BackupEntityCreator has already consumed the type
        // byte.
        super(id, getImplementationVersion(metadata));

        UUID backupConfigurationId = null;
        ZonedDateTime startedTime = null;
        ZonedDateTime finishedTime = null;
        // The byte counts default to 0 when their tags are absent; the UUIDs and times are
        // required and checked after the loop.
        long totalBackupBytes = 0;
        long totalIncrementBytes = 0;
        UUID rootFolderId = null;
        while (metadata.remaining() > 0) {
            final byte id_ = metadata.get();
            switch (id_) {
                case BACKUP_CONFIGURATION_ID:
                    backupConfigurationId = UUIDService.getUUID(metadata);
                    break;
                case STARTED_TIME_ID:
                    // Text that ISO_DATE_TIME cannot parse throws a DateTimeParseException.
                    startedTime = ZonedDateTime.parse(bytesToString(readBytes(metadata)), DateTimeFormatter.ISO_DATE_TIME);
                    break;
                case FINISHED_TIME_ID:
                    finishedTime = ZonedDateTime.parse(bytesToString(readBytes(metadata)), DateTimeFormatter.ISO_DATE_TIME);
                    break;
                case TOTAL_INCREMENT_BYTES_ID:
                    totalIncrementBytes = metadata.getLong();
                    break;
                case TOTAL_BACKUP_BYTES_ID:
                    totalBackupBytes = metadata.getLong();
                    break;
                case ROOT_FOLDER_ID:
                    rootFolderId = UUIDService.getUUID(metadata);
                    break;
                default:
                    // Rewinds over the tag so the error message can read and print it.
                    metadata.position(metadata.position() - 1);
                    throw new RuntimeException("Could not unpack 'backup execution' metadata: " + new String(metadata.array()) + ", unknown ID " + (char) metadata.get());
            }
        }
        // A missing configuration id, time or root folder id fails here with a
        // NullPointerException.
        this.backupConfigurationId = Objects.requireNonNull(backupConfigurationId);
        this.startedTime = Objects.requireNonNull(startedTime);
        this.finishedTime = Objects.requireNonNull(finishedTime);
        this.totalIncrementBytes = totalIncrementBytes;
        this.totalBackupBytes = totalBackupBytes;
        this.rootFolderId = Objects.requireNonNull(rootFolderId);
    }

    @Override
    protected byte[] getChildData() {
        // Sizes each field as tag plus payload: 17 bytes per UUID, 9 per long, and 5 plus the text
        // length per time. With 25-byte time strings the buffer is 17+30+30+9+9+17 = 112 bytes.
        int backupConfigurationRequiredBytes = TYPE_IDENTIFIER_BYTE_COUNT + UUID_BYTE_COUNT;

        var startedTimeByteArray = stringToBytes(startedTime.format(DateTimeFormatter.ISO_DATE_TIME));
        int startedTimeRequiredBytes = TYPE_IDENTIFIER_BYTE_COUNT + INT_BYTE_COUNT + startedTimeByteArray.length;

        var finishedTimeByteArray = stringToBytes(finishedTime.format(DateTimeFormatter.ISO_DATE_TIME));
        int finishedTimeRequiredBytes = TYPE_IDENTIFIER_BYTE_COUNT + INT_BYTE_COUNT + finishedTimeByteArray.length;

        int totalIncrementBytesRequiredBytes = TYPE_IDENTIFIER_BYTE_COUNT + LONG_BYTE_COUNT;

        int totalBackupBytesRequiredBytes = TYPE_IDENTIFIER_BYTE_COUNT + LONG_BYTE_COUNT;

        int rootFolderIdRequiredBytes = TYPE_IDENTIFIER_BYTE_COUNT + UUID_BYTE_COUNT;

        // The writes below must fill exactly this size, because array() returns the whole backing
        // array, including any unused tail.
        ByteBuffer byteBuffer = ByteBuffer.allocate(backupConfigurationRequiredBytes + startedTimeRequiredBytes + finishedTimeRequiredBytes +
                totalIncrementBytesRequiredBytes + totalBackupBytesRequiredBytes + rootFolderIdRequiredBytes);
        writeUUID(byteBuffer, BACKUP_CONFIGURATION_ID, backupConfigurationId);
        writeBytes(byteBuffer, STARTED_TIME_ID, startedTimeByteArray);
        writeBytes(byteBuffer, FINISHED_TIME_ID, finishedTimeByteArray);
        writeLong(byteBuffer, TOTAL_INCREMENT_BYTES_ID, totalIncrementBytes);
        writeLong(byteBuffer, TOTAL_BACKUP_BYTES_ID, totalBackupBytes);
        writeUUID(byteBuffer, ROOT_FOLDER_ID, rootFolderId);
        return byteBuffer.array();
    }


    public UUID getBackupConfigurationId() {
        return backupConfigurationId;
    }

    public ZonedDateTime getStartedTime() {
        return startedTime;
    }

    public ZonedDateTime getFinishedTime() {
        return finishedTime;
    }

    public long getTotalIncrementBytes() {
        return totalIncrementBytes;
    }

    public long getTotalBackupBytes() {
        return totalBackupBytes;
    }

    public UUID getRootFolderId() {
        return rootFolderId;
    }

    @Override
    public String toString() {
        return "BackupExecution{" +
                "" + startedTime +
                "-" + finishedTime +
                ", " + totalIncrementBytes + "/" + totalBackupBytes + "B" +
                ", configuration=" + backupConfigurationId +
                ", rootFolder=" + rootFolderId +
                '}';
    }

}
