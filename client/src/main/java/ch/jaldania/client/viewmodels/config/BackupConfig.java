/*
 * Backup settings that are serialized into the client configuration: a fixed list of exact file
 * names and patterns to skip.
 */
package ch.jaldania.client.viewmodels.config;

import ch.jaldania.architecture.ActualValueIsImmutable;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import java.util.List;

public class BackupConfig {

    /**
     * List.of makes the list unmodifiable, so getIgnoredFiles can return it without copying.
     * Entries mix exact names with patterns that use * and ?. How these patterns match is left to
     * the code that reads the list.
     */
    @ActualValueIsImmutable
    @JsonProperty
    @NotNull
    private final List<String> ignoredFiles = List.of("Thumbs.db",
            ".DS_Store",
            ".DS_Store?",
            "desktop.ini",
            ".desktop",
            "Folder.jpg",
            "._.",
            "System Volume Information",
            ".fseventsd",
            "$recycling.bin",
            "$Recycle.Bin",
            "Recycled",
            ".Trashes",
            "hiberfil.sys",
            "pagefile.sys",
            ".hidden",
            "mach_kernel",
            "Backups.backupdb",
            "._*",
            ".Spotlight-V100",
            ".DocumentRevisions-V100",
            ".MobileBackups",
            "Icon?",
            "__MACOSX",
            "ehthumbs.db",
            "*.desktop",
            "*.bak",
            ".*~",
            "*~");

    public List<String> getIgnoredFiles() {
        return ignoredFiles;
    }

    @Override
    public String toString() {
        return "BackupConfig{" +
                "ignoredFiles=" + ignoredFiles +
                '}';
    }
}
