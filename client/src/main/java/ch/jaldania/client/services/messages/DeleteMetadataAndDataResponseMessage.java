/*
 * Reports which metadata UUIDs and data hashes a delete concerned, with a single StoreResponse for
 * the request. The lists are copied on construction and handed out read-only, though the hash
 * arrays themselves are shared.
 */
package ch.jaldania.client.services.messages;

import ch.jaldania.architecture.NotThreadSafe;
import ch.jaldania.architecture.NotThreadSafeReason;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

@NotThreadSafe(reason = NotThreadSafeReason.kryoTransferableEntity)
public class DeleteMetadataAndDataResponseMessage extends AbstractMessage {
	private final ArrayList<UUID> metadataIds;
	private final ArrayList<byte[]> dataHashes;
	private final StoreResponse response;

	/**
	 * @deprecated Exists only for Kryo
	 */
	@Deprecated
	public DeleteMetadataAndDataResponseMessage() {
		this.metadataIds = new ArrayList<>(0);
		this.dataHashes = new ArrayList<>(0);
		// The no-arg constructor gives empty lists but a null response.
		this.response = null;
	}

	public DeleteMetadataAndDataResponseMessage(Collection<UUID> metadataIds, Collection<byte[]> dataHashes, StoreResponse response) {
		this.metadataIds = new ArrayList<>(metadataIds);
		this.dataHashes = new ArrayList<>(dataHashes);
		this.response = response;
	}

	public List<UUID> getMetadataIds() {
		return Collections.unmodifiableList(metadataIds);
	}

	public List<byte[]> getDataHashes() {
		return Collections.unmodifiableList(dataHashes);
	}

	public StoreResponse getResponse() {
		return response;
	}

	@Override
	public String toString() {
		return "DeleteMetadataAndDataResponseMessage{" +
			"metadataIds=" + metadataIds +
			", dataHashes=" + dataHashes.stream().map(
				hash -> Base64.getEncoder().encodeToString(hash)).collect(Collectors.joining(", ")) +
			", response=" + response +
			'}';
	}
}
