/*
 * Checked exception naming the failed download URL and keeping its cause.
 */
package ch.jaldania.client.services.application.updater;

public class DownloadFailedException extends Exception {

	public DownloadFailedException(String url, Throwable cause) {
		super("Failed to download " + url, cause);
	}

}
