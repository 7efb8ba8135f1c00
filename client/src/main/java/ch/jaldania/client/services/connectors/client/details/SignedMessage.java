/*
 * A Kryo-transferable record that pairs message bytes with their signature.
 */
package ch.jaldania.client.services.connectors.client.details;

import ch.jaldania.architecture.NotThreadSafe;
import ch.jaldania.architecture.NotThreadSafeReason;
import ch.jaldania.client.services.encryption.SigningService;

@NotThreadSafe(reason = NotThreadSafeReason.kryoTransferableEntity)
public record SignedMessage (byte[] message, SigningService.Signature signature) {
	/**
	 * Yields an empty message with the signature's NULL_OBJECT.
	 */
	@Deprecated
	public SignedMessage() {
		this(new byte[0], SigningService.Signature.NULL_OBJECT);
	}

	@Override
	public String toString() {
		// Prints only the message length, not its bytes.
		return "SignedMessage{" + message.length + "bytes message, signature: " + signature + "}";
	}
}
