/*
 * Pairs a message with the user who sent it; it is marked not thread safe because Kryo transfers
 * it.
 */
package ch.jaldania.client.services.connectors.client.details;

import ch.jaldania.architecture.NotThreadSafe;
import ch.jaldania.architecture.NotThreadSafeReason;
import ch.jaldania.client.services.messages.AbstractMessage;
import ch.jaldania.common.models.user.UserInfo;

@NotThreadSafe(reason = NotThreadSafeReason.kryoTransferableEntity)
public record MessageAndSender<M extends AbstractMessage>(M message, UserInfo sender) {

    /**
     * Lets Kryo create an instance without arguments; the result has a null message and
     * UserInfo.NULL_OBJECT as sender.
     */
    @Deprecated // no-arg constructor for kryo
    public MessageAndSender() {
        this(null, UserInfo.NULL_OBJECT);
    }

    @Override
    public String toString() {
        return  "MessageAndSender{" +
                "message=" + message +
                ", sender=" + sender +
                '}';
    }
}
