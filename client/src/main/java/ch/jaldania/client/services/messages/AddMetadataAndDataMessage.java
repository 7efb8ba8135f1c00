/*
 * Sends one Metadata entry together with one Datablock, so both travel in a single message.
 */
package ch.jaldania.client.services.messages;

import ch.jaldania.common.clients.db.entities.Datablock;
import ch.jaldania.common.clients.db.entities.Metadata;

public class AddMetadataAndDataMessage extends AbstractMessage {
	private final Metadata metadata;
	private final Datablock data;

	/**
	 * @deprecated Exists only for Kryo
	 */
	@Deprecated
	public AddMetadataAndDataMessage() {
		// The no-arg constructor builds empty entities rather than leaving the fields null.
		this.metadata = new Metadata();
		this.data = new Datablock();
	}

	public AddMetadataAndDataMessage(Metadata metadata, Datablock data) {
		this.metadata = metadata;
		this.data = data;
	}

	public Metadata getMetadata() {
		return metadata;
	}

	public Datablock getData() {
		return data;
	}

	@Override
	public String toString() {
		return "AddMetadataAndDataMessage{" +
			"metadata=" + metadata +
			", data=" + data +
			'}';
	}
}
