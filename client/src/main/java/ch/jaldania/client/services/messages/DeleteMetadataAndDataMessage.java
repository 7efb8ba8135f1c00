/*
 * Names metadata entries by UUID and data blocks by hash for deletion. Both inputs are copied into
 * new ArrayLists and handed out only as unmodifiable views. Neither the caller's collections nor
 * the getters' users can change the message's lists.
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
public class DeleteMetadataAndDataMessage extends AbstractMessage {
	private final ArrayList<UUID> metadataIds;
	private final ArrayList<byte[]> dataHashes;

	/**
	 * @deprecated Exists only for Kryo
	 */
	@Deprecated
	public DeleteMetadataAndDataMessage() {
		this.metadataIds = new ArrayList<>(0);
		this.dataHashes = new ArrayList<>(0);
	}

	public DeleteMetadataAndDataMessage(Collection<UUID> metadataIds, Collection<byte[]> dataHashes) {
		this.metadataIds = new ArrayList<>(metadataIds);
		this.dataHashes = new ArrayList<>(dataHashes);
	}

	public List<UUID> getMetadataIds() {
		return Collections.unmodifiableList(metadataIds);
	}

	/**
	 * The byte arrays inside are shared, not copied, so their contents stay changeable.
	 */
	public List<byte[]> getDataHashes() {
		return Collections.unmodifiableList(dataHashes);
	}

	@Override
	public String toString() {
		return "DeleteMetadataAndDataMessage{" +
			"metadataIds=" + metadataIds +
			", dataHashes=" + dataHashes.stream().map(
				hash -> Base64.getEncoder().encodeToString(hash)).collect(Collectors.joining(", ")) +
			'}';
	}
}
