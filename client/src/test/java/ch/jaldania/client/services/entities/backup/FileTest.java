/*
 * Checks that BackupEntityCreator can parse a hand-built File metadata record that has no
 * encryption strategy but has its own block size. Parsing the data of the resulting File again
 * must keep the name, the modification time and the block size, and must still find no strategy.
 */
package ch.jaldania.client.services.entities.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class FileTest {

    @Test
    void parsedEntryWithoutStrategyAndWithOwnBlockSizeSurvivesARoundTrip() {
        byte[] name = "a.txt".getBytes(StandardCharsets.UTF_8);
        // The size is 2 + 5 + 5 + 9 + 9 + 5 = 35 bytes. That is two leading zero bytes, then four
        // fields, each a tag byte followed by an int (1 + 4) or a long (1 + 8), with the 5 name
        // bytes after the name's length.
        ByteBuffer metadata = ByteBuffer.allocate(2 + 5 + name.length + 9 + 9 + 5);
        metadata.put((byte) 0).put((byte) 0);
        metadata.put((byte) 110).putInt(name.length).put(name);
        metadata.put((byte) 109).putLong(1234L);
        metadata.put((byte) 115).putLong(10L);
        metadata.put((byte) 98).putInt(500_000);
        BackupEntityCreator creator = new BackupEntityCreator();
        UUID id = UUID.randomUUID();

        File parsed = creator.create(id, metadata.array());
        // The second parse reads what the first File writes out through getData, so both the
        // reading and the writing side are checked.
        File reparsed = creator.create(id, parsed.getData());

        assertEquals("a.txt", reparsed.getName());
        assertEquals(1234L, reparsed.getLastModified());
        assertEquals(500_000, reparsed.getBlockSize());
        assertTrue(reparsed.getEncryptionStrategyId().isEmpty());
    }
}
