/*
 * Checked exception thrown when an autostart entry cannot be added, optionally wrapping its cause.
 */
package ch.jaldania.client.services.config.autostart;

public class FailedToAddAutostart extends Exception {

    public FailedToAddAutostart(String message) {
        super(message);
    }

    public FailedToAddAutostart(String message, Throwable cause) {
        super(message, cause);
    }
}
