/*
 * Holds the result of storing metadata plus data: the metadata UUID, the data hash and one
 * StoreResponse.
 */
package ch.jaldania.client.services.messages;

import java.util.Base64;
import java.util.UUID;

public class AddMetadataAndDataResponseMessage extends AbstractMessage {
	private final UUID metadataId;
	private final byte[] dataHash;
	private final StoreResponse response;

	/**
	 * @deprecated Exists only for Kryo
	 */
	@Deprecated
	public AddMetadataAndDataResponseMessage() {
		// After the no-arg constructor all three fields are null.
		this.metadataId = null;
		this.dataHash = null;
		this.response = null;
	}

	public AddMetadataAndDataResponseMessage(UUID metadataId, byte[] dataHash, StoreResponse response) {
		this.metadataId = metadataId;
		this.dataHash = dataHash;
		this.response = response;
	}

	public UUID getMetadataId() {
		return metadataId;
	}

	public byte[] getDataHash() {
		return dataHash;
	}

	public StoreResponse getResponse() {
		return response;
	}

	@Override
	public String toString() {
		return "AddMetadataAndDataResponseMessage{" +
			"metadataId=" + metadataId +
			", dataHash=" + Base64.getEncoder().encodeToString(dataHash) +
			", response=" + response +
			'}';
	}
}
