/*
 * Wraps one Datablock for sending; toString relies on the block's own text form.
 */
package ch.jaldania.client.services.messages;

import ch.jaldania.common.clients.db.entities.Datablock;

public class AddDataMessage extends AbstractMessage {
	private final Datablock data;

	/**
	 * @deprecated Exists only for Kryo
	 */
	@Deprecated
	public AddDataMessage() {
		this.data = new Datablock();
	}

	public AddDataMessage(Datablock data) {
		this.data = data;
	}

	public Datablock getData() {
		return data;
	}

	@Override
	public String toString() {
		return "AddDataMessage{" +
			"data=" + data +
			'}';
	}
}
