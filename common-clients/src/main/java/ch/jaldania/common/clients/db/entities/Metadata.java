/*
 * Holds one encrypted item in three forms: a JPA row keyed by the item's id, an object passed to
 * friends, and a file below a friend's storage directory. filepathFromId and idFromPath are strict
 * inverses. fromPath builds on idFromPath, so only paths the layout could have produced are ever
 * read back. The entity carries no mutable state of its own; both fields are final and set once by
 * a constructor.
 */
package ch.jaldania.common.clients.db.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The encrypted form of one backup entity, under that entity's id. It is kept in the local item
 * cache, sent to friends with Kryo, and stored by a friend as one file (see
 * {@link #filepathFromId(UUID)}).
 */
@Entity
public class Metadata {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * First segment of every metadata file path, followed by the first two characters of the id.
     */
    static final String PATH_PREFIX = "m_";

    /**
     * Assigned: the id of the backup entity, never generated.
     */
    @Id
    private final UUID id;
    /**
     * Strategy id, IV and ciphertext. It can reach about 1 MB, more than a default binary column.
     */
    @Lob
    private final byte[] data;

    /**
     * Used by JPA and Kryo; the values set here are placeholders.
     */
    public Metadata() {
        this.id = new UUID(0, 0);
        this.data = new byte[0];
    }

    /**
     * The data array is kept as passed rather than copied.
     */
    public Metadata(final UUID id, final byte[] data) {
        this.id = id;
        this.data = data;
    }

    public UUID getId() {
        return id;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * @return the path relative to a friend's storage directory, see {@link #filepathFromId(UUID)}
     */
    public Path getFilepath() {
        return filepathFromId(id);
    }

    /**
     * For example "m_3f/3f2504e0-4f89-11d3-9a0c-0305e82c3301": the prefix with the first two
     * characters of the id as a folder, then the whole id in its lowercase canonical form.
     */
    public static Path filepathFromId(final UUID id) {
        final String name = id.toString();
        // A canonical UUID string starts with lowercase hex digits, so the two-character folder
        // spreads files over at most 256 folders; for 3f2504e0-… the folder is m_3f.
        return Path.of(PATH_PREFIX + name.substring(0, 2), name);
    }

    /**
     * The exact inverse of {@link #filepathFromId(UUID)}, judged by the last two path segments
     * only, so it reads nothing from the disk. Directories and foreign files give empty.
     */
    public static Optional<UUID> idFromPath(final Path path) {
        final Path fileName = path.getFileName();
        final Path parent = path.getParent();
        // A bare file name has no parent, and a file directly below the root has a parent whose
        // file name is null; both are rejected before any parsing.
        if (fileName == null || parent == null || parent.getFileName() == null) {
            return Optional.empty();
        }
        // The file name must be a full UUID string; a foreign name such as .DS_Store fails parsing
        // below and gives empty.
        final String name = fileName.toString();
        final UUID id;
        try {
            id = UUID.fromString(name);
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
        // UUID.fromString also accepts uppercase and shortened forms, which map to another path.
        if (!id.toString().equals(name) || !parent.getFileName().toString().equals(PATH_PREFIX + name.substring(0, 2))) {
            return Optional.empty();
        }
        return Optional.of(id);
    }

    /**
     * Reads the metadata stored at the given path. Paths that are not metadata files give empty,
     * and so does a failed read, which is logged.
     */
    public static Optional<Metadata> fromPath(final Path path) {
        return idFromPath(path).flatMap(id -> {
            try {
                // The id comes from the path, never from the file's contents; the whole file is
                // read into memory as the data.
                return Optional.of(new Metadata(id, Files.readAllBytes(path)));
            } catch (IOException e) {
                // A failed read becomes empty after logging, so a caller mapping many paths skips
                // that one file instead of stopping.
                logger.warn("Failed to read metadata at " + path, e);
                return Optional.empty();
            }
        });
    }

    /**
     * Compares the id only: a row loaded from the database equals the object received for the
     * same item, even when the bytes differ.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final Metadata that = (Metadata) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // Only the id is hashed, consistent with equals, so replacing the data never moves an
        // instance within a hash set.
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        // Prints the byte count rather than the bytes, keeping log lines short for data of up to
        // about 1 MB.
        return "Metadata{" +
                "id=" + id +
                ", data=" + data.length + " bytes" +
                '}';
    }
}
