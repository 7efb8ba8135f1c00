/*
 * Holds a single request creation time as the reply content, typed like the created field of
 * AddCipheringDataAndPublicKeyMessage.
 */
package ch.jaldania.client.services.messages;

import java.time.ZonedDateTime;

public class AddCipheringDataAndPublicKeyResponseMessage extends AbstractMessage {
	private final ZonedDateTime requestCreated;

	/**
	 * @deprecated Exists only for Kryo
	 */
	@Deprecated
	public AddCipheringDataAndPublicKeyResponseMessage() {
		// With no request known, the no-arg form takes the current time.
		this.requestCreated = ZonedDateTime.now();
	}

	public AddCipheringDataAndPublicKeyResponseMessage(ZonedDateTime requestCreated) {
		this.requestCreated = requestCreated;
	}

	public ZonedDateTime getRequestCreated() {
		return requestCreated;
	}

	@Override
	public String toString() {
		return "AddCipheringDataAndPublicKeyResponseMessage{" +
			"requestCreated=" + requestCreated +
			'}';
	}
}
