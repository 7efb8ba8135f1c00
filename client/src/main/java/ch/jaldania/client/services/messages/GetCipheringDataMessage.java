package ch.jaldania.client.services.messages;

/**
 * Ask a remote for its encrypted ciphering data.
 */
public class GetCipheringDataMessage extends AbstractMessage {
}
