package ch.jaldania.client.services.messages;

import ch.jaldania.architecture.NotThreadSafe;
import ch.jaldania.architecture.NotThreadSafeReason;

/**
 * Base class of all messages transferred with Kryo.
 */
@NotThreadSafe(reason = NotThreadSafeReason.kryoTransferableEntity)
public abstract class AbstractMessage {
}
