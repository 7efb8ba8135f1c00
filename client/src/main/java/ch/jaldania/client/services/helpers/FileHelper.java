/*
 * Moves a whole folder tree. It tries one Files.move, and when that fails it copies the tree and
 * then deletes the source.
 */
package ch.jaldania.client.services.helpers;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * File operations that java.nio.file.Files does not offer in one call.
 */
public class FileHelper {

    private FileHelper() { }

    /**
     * Moves a folder with its content. If it cannot be moved in one step, which happens when the
     * target lies on another file store, the tree is copied and the source deleted afterwards.
     */
    public static void moveFolder(final Path source, final Path target) throws IOException {
        // With equal paths nothing is done; moving a folder onto itself would otherwise be
        // attempted.
        if (source.equals(target)) {
            return;
        }
        try {
            // A target that already exists throws FileAlreadyExistsException, which is not caught
            // and reaches the caller.
            Files.move(source, target);
        } catch (DirectoryNotEmptyException | AtomicMoveNotSupportedException e) {
            // The copy comes before the delete, so a failure while copying leaves the source
            // whole.
            copyTree(source, target);
            deleteTree(source);
        }
    }

    private static void copyTree(final Path source, final Path target) throws IOException {
        // Files.walk lists a folder before its content, so every folder exists before its files
        // are copied into it.
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Going through toString lets a relative path from one file system be resolved
                // against a target on another provider, where resolving the Path itself would
                // throw.
                Path destination = target.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(destination);
                } else {
                    // REPLACE_EXISTING lets the copy overwrite files already at the target.
                    Files.copy(path, destination, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void deleteTree(final Path root) throws IOException {
        // Reverse order puts the content of a folder before the folder itself.
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(root)) {
            // The walk is collected into a list first, so no entry is deleted while the directory
            // stream is still open over it.
            paths = walk.sorted(Comparator.reverseOrder()).toList();
        }
        for (Path path : paths) {
            Files.delete(path);
        }
    }
}
