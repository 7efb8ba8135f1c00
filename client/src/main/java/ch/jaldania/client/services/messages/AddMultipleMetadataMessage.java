/*
 * Carries a batch of Metadata entries in one message.
 */
package ch.jaldania.client.services.messages;

import ch.jaldania.architecture.NotThreadSafe;
import ch.jaldania.architecture.NotThreadSafeReason;
import ch.jaldania.common.clients.db.entities.Metadata;

import java.util.ArrayList;
import java.util.List;

@NotThreadSafe(reason = NotThreadSafeReason.kryoTransferableEntity)
public class AddMultipleMetadataMessage extends AbstractMessage {

	private final ArrayList<Metadata> metadata;

	/**
	 * @deprecated Exists only for Kryo
	 */
	@Deprecated
	public AddMultipleMetadataMessage() {
		this.metadata = new ArrayList<>(0);
	}

	public AddMultipleMetadataMessage(ArrayList<Metadata> metadata) {
		// The caller's list is kept without copying, so later changes to it show up in the
		// message.
		this.metadata = metadata;
	}

	/**
	 * Returns the internal list itself, so callers can change its contents.
	 */
	public List<Metadata> getMetadata() {
		return metadata;
	}

	@Override
	public String toString() {
		return "AddMultipleMetadataMessage{" +
			"metadata=" + metadata +
			'}';
	}
}
