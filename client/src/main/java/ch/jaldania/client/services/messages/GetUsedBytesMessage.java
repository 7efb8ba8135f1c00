package ch.jaldania.client.services.messages;

/**
 * Requests how many bytes have already been stored on the remote.
 */
public class GetUsedBytesMessage extends AbstractMessage {
}
