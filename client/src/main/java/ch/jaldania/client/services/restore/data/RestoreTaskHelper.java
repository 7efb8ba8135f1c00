package ch.jaldania.client.services.restore.data;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class RestoreTaskHelper {
    /**
     * Dots instead of colons keep the suffix usable in file names on systems that forbid colons.
     */
    private static final DateTimeFormatter FILENAME_DATETIME_PATTERN = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss.SSS");

    public static String getFilenameAdaptionSuffix() {
        return "_" + LocalDateTime.now().format(FILENAME_DATETIME_PATTERN);
    }

    /**
     * Return parentDirectory/childName after ensuring it does not escape parentDirectory.
     *
     * <p>The child name comes from inside the backup tree. Names such as {@code ../../some/path} or an
     * absolute path would make {@code resolve()} point outside the restore directory, so they are
     * rejected.</p>
     *
     * @throws IllegalArgumentException if the resolved child would not stay inside parentDirectory
     */
    public static Path resolveWithinDirectory(Path parentDirectory, String childName) {
        Path resolved = parentDirectory.resolve(childName).normalize();

        // Both sides are normalized, so "a/./b" compares like "a/b". startsWith compares whole
        // path elements, so "/restore-other" does not count as inside "/restore".
        if (!resolved.startsWith(parentDirectory.normalize())) {
            throw new IllegalArgumentException("Refusing to restore an item named '" + childName
                    + "' because it would be written outside the restore directory " + parentDirectory);
        }

        return resolved;
    }
}
