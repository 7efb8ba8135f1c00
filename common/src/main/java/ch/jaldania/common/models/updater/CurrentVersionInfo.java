package ch.jaldania.common.models.updater;

/**
 * The version file of the update server: the newest version, its updater artifacts and their
 * signatures.
 */
public record CurrentVersionInfo(String version, OsDownloadLinks updater, OsDownloadLinks updaterSignatures) {
}
