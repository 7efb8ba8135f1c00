package ch.jaldania.common.models.updater;

/**
 * One download URL for each operating system the program runs on.
 */
public record OsDownloadLinks(String linux, String mac, String macAarch64, String windows) {
}
