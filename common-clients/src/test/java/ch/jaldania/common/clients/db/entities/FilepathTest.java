/*
 * Checks the storage layout in both directions. Each relative path built from an id or hash is
 * resolved against a fixed absolute folder and must parse back to the same value. Near misses must
 * parse to empty: other spellings, wrong folders, folders themselves and unrelated files. The last
 * test pins the ordering of the transmission status ids.
 */
package ch.jaldania.common.clients.db.entities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HexFormat;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The file paths of a friend's storage: the layout, and inverse functions that accept exactly the
 * paths they produce.
 */
class FilepathTest {
    /**
     * Made absolute so the paths also resolve on Windows, where a leading slash alone has no
     * drive.
     */
    private static final Path STORAGE = Path.of("/storage/data-from-1-backed-up-at-2").toAbsolutePath();

    @Test
    void metadataPathsAreInvertedExactly() {
        final UUID id = UUID.fromString("3f2504e0-4f89-11d3-9a0c-0305e82c3301");
        final Path relative = Metadata.filepathFromId(id);
        // The expected layout is spelled out literally, so a change of the prefix or of the folder
        // width fails here.
        assertEquals(Path.of("m_3f", "3f2504e0-4f89-11d3-9a0c-0305e82c3301"), relative);
        assertEquals(relative, new Metadata(id, new byte[0]).getFilepath());
        assertEquals(id, Metadata.idFromPath(STORAGE.resolve(relative)).orElseThrow());
        final UUID randomId = UUID.randomUUID();
        // A random id checks the round trip beyond the one fixed example.
        assertEquals(randomId, Metadata.idFromPath(STORAGE.resolve(Metadata.filepathFromId(randomId))).orElseThrow());

        // directories, foreign files and other spellings of the id
        assertTrue(Metadata.idFromPath(STORAGE.resolve("m_3f")).isEmpty());
        assertTrue(Metadata.idFromPath(STORAGE).isEmpty());
        assertTrue(Metadata.idFromPath(STORAGE.resolve("m_3f").resolve(".DS_Store")).isEmpty());
        // The uppercase spelling parses as the same UUID but must be rejected, because
        // filepathFromId never produces it.
        assertTrue(Metadata.idFromPath(STORAGE.resolve("m_3f").resolve("3F2504E0-4F89-11D3-9A0C-0305E82C3301")).isEmpty());
        // The correct name in the wrong folder: m_ab does not match the name's first two
        // characters.
        assertTrue(Metadata.idFromPath(STORAGE.resolve("m_ab").resolve("3f2504e0-4f89-11d3-9a0c-0305e82c3301")).isEmpty());
        assertTrue(Metadata.idFromPath(STORAGE.resolve("3f2504e0-4f89-11d3-9a0c-0305e82c3301")).isEmpty());
        // Without a parent folder there is no prefix to compare, so a bare name is rejected.
        assertTrue(Metadata.idFromPath(Path.of("3f2504e0-4f89-11d3-9a0c-0305e82c3301")).isEmpty());
    }

    @Test
    void datablockPathsAreInvertedExactly() {
        final byte[] hash = HexFormat.of().parseHex("9f86d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08");
        final Path relative = Datablock.filepathFromHash(hash);
        assertEquals(Path.of("d_9f", "9f86d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08"), relative);
        assertEquals(relative, new Datablock(hash, new byte[0]).getFilepath());
        // assertArrayEquals compares contents, whereas assertEquals on arrays would compare
        // identity.
        assertArrayEquals(hash, Datablock.hashFromPath(STORAGE.resolve(relative)).orElseThrow());

        // directories, foreign files and other spellings of the hash
        assertTrue(Datablock.hashFromPath(STORAGE.resolve("d_9f")).isEmpty());
        assertTrue(Datablock.hashFromPath(STORAGE.resolve("d_9f").resolve("disk_space_cache.txt")).isEmpty());
        assertTrue(Datablock.hashFromPath(STORAGE.resolve("d_9f").resolve("9F86D081884C7D659A2FEAA0C55AD015A3BF4F1B2B0B822CD15D6C15B0F00A08")).isEmpty());
        // A truncated hash must not parse; only full-length names count.
        assertTrue(Datablock.hashFromPath(STORAGE.resolve("d_9f").resolve("9f86d")).isEmpty());
        assertTrue(Datablock.hashFromPath(STORAGE.resolve("d_00").resolve("9f86d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08")).isEmpty());
        // The parser rejects another kind's prefix, so metadata folders are never read as
        // datablocks.
        assertTrue(Datablock.hashFromPath(STORAGE.resolve("m_9f").resolve("9f86d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08")).isEmpty());
    }

    @Test
    void transmissionStatusIdsFollowTheStatusOrder() {
        assertTrue(TransmissionStatus.ON_THE_LINE.getId() < TransmissionStatus.TRANSMITTED.getId());
        assertEquals(TransmissionStatus.ON_THE_LINE, TransmissionStatus.minimal());
    }
}
