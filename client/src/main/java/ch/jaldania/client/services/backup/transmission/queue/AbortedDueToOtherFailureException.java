package ch.jaldania.client.services.backup.transmission.queue;

/**
 * Failure: Was canceled because of other failure
 */
public class AbortedDueToOtherFailureException extends RuntimeException {
}
