/*
 * Derives every path of the installation from one absolute data folder that is fixed at
 * construction. Each getter resolves a fixed name below it and creates the folders on the way.
 * Getters chain, for example the archive path through getOldLogFolder, getLogFolder and
 * getJaldaNiaFolder. As a result, every call re-creates any missing parent, even one deleted while
 * the program runs.
 */
package ch.jaldania.common.clients.launcher;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The files and folders of the programs on this computer, all below one data folder,
 * {@code <user.home>/.jaldania}, so a second instance runs with {@code -Duser.home=<other folder>}.
 * Logback builds an instance while it configures itself, so the constructor only derives the data
 * folder and logs nothing. A folder is created when its getter is called; failures to create it
 * surface when the folder is used.
 */
public class JaldaNiaPaths {
    private static final String DATA_FOLDER_NAME = ".jaldania";

    private final Path jaldaNiaFolder;

    public JaldaNiaPaths() {
        // Read and made absolute once, so a later change of user.home or of the working directory
        // does not move this instance's data folder.
        this.jaldaNiaFolder = Path.of(System.getProperty("user.home"), DATA_FOLDER_NAME).toAbsolutePath();
    }

    /**
     * Holds the databases, the configuration and the ciphering data; the default folder for
     * friends' backups.
     */
    public Path getJaldaNiaFolder() {
        return createFolder(jaldaNiaFolder);
    }

    public Path getConfigFile() {
        // Resolving only names the file; the data folder is created, but the file itself is not.
        return getJaldaNiaFolder().resolve("config.json");
    }

    public Path getLogFolder() {
        return createFolder(getJaldaNiaFolder().resolve("logs"));
    }

    public Path getOldLogFolder() {
        return createFolder(getLogFolder().resolve("old"));
    }

    public Path getClientDaemonLogfilePath() {
        return getLogFolder().resolve("client-daemon.log");
    }

    /**
     * The archived daemon logs' path without its date and extension: the logback configuration
     * appends {@code .%d{yyyy-MM-dd}.log}, which gives e.g. {@code logs/old/client-daemon.2025-01-31.log}.
     */
    public Path getClientDaemonLogfileArchivePath() {
        return getOldLogFolder().resolve("client-daemon");
    }

    public Path getClientBrowserWrapperLogfilePath() {
        return getLogFolder().resolve("browser-wrapper.log");
    }

    public Path getUpdaterLogfilePath() {
        return getLogFolder().resolve("updater.log");
    }

    /**
     * Where a downloaded update is stored until it is unpacked.
     */
    public Path getUpdateArtifact() {
        return getUpdateFolder().resolve("update.jar");
    }

    public Path getUpdateArtifactSignature() {
        return getUpdateFolder().resolve("update.jar.sig");
    }

    /**
     * True when both the update and its signature have been downloaded. The signature itself is
     * not verified here.
     */
    public boolean isUpdateReadyToUnpack() {
        // Only the presence of both as regular files is checked, not their size or content.
        return Files.isRegularFile(getUpdateArtifact()) && Files.isRegularFile(getUpdateArtifactSignature());
    }

    private Path getUpdateFolder() {
        return createFolder(getJaldaNiaFolder().resolve("update"));
    }

    private static Path createFolder(final Path folder) {
        // mkdirs creates every missing parent in one call; its result is ignored because it is
        // also false for a folder that already exists.
        folder.toFile().mkdirs();
        return folder;
    }

    @Override
    public String toString() {
        return "JaldaNiaPaths{" +
                "jaldaNiaFolder=" + jaldaNiaFolder +
                '}';
    }
}
