/*
 * Returns the UUIDs from a batch metadata store with one StoreResponse for the whole message.
 */
package ch.jaldania.client.services.messages;

import ch.jaldania.architecture.NotThreadSafe;
import ch.jaldania.architecture.NotThreadSafeReason;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@NotThreadSafe(reason = NotThreadSafeReason.kryoTransferableEntity)
public class AddMultipleMetadataResponseMessage extends AbstractMessage {
	private final ArrayList<UUID> ids;
	private final StoreResponse response;

	/**
	 * @deprecated Exists only for Kryo
	 */
	@Deprecated
	public AddMultipleMetadataResponseMessage() {
		// The no-arg form gives an empty id list but a null response.
		this.ids = new ArrayList<>(0);
		this.response = null;
	}

	public AddMultipleMetadataResponseMessage(ArrayList<UUID> ids, StoreResponse response) {
		// The given list is stored without copying, and getIds returns that same list.
		this.ids = ids;
		this.response = response;
	}

	public List<UUID> getIds() {
		return ids;
	}

	public StoreResponse getResponse() {
		return response;
	}

	@Override
	public String toString() {
		return "AddMultipleMetadataResponseMessage{" +
			"ids=" + ids +
			", response=" + response +
			'}';
	}
}
