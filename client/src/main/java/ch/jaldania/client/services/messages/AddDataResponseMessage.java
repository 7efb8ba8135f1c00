/*
 * Replies to a data store with the block's hash and a StoreResponse result.
 */
package ch.jaldania.client.services.messages;

import java.util.Base64;

public class AddDataResponseMessage extends AbstractMessage {
	private final byte[] hash;
	private final StoreResponse response;

	/**
	 * @deprecated Exists only for Kryo
	 */
	@Deprecated
	public AddDataResponseMessage() {
		this.hash = null;
		this.response = null;
	}

	public AddDataResponseMessage(byte[] hash, StoreResponse response) {
		this.hash = hash;
		this.response = response;
	}

	public byte[] getHash() {
		return hash;
	}

	public StoreResponse getResponse() {
		return response;
	}

	@Override
	public String toString() {
		return "AddDataResponseMessage{" +
			"hash=" + Base64.getEncoder().encodeToString(hash) +
			", response=" + response +
			'}';
	}
}
