/*
 * Checked, so callers have to handle an unreachable server; it carries only the underlying cause.
 */
package ch.jaldania.common.interfaces;

/**
 * Thrown when the central server could not be reached at all.
 */
public class FailedToConnectException extends Exception {

    public FailedToConnectException(final Throwable cause) {
        super(cause);
    }
}
