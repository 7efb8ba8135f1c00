/*
 * Reply carrying a requested datablock, wrapped in an Optional so that "not present" is a normal
 * answer.
 */
package ch.jaldania.client.services.messages;

import ch.jaldania.common.clients.db.entities.Datablock;

import java.util.Optional;

public class GetDataResponseMessage extends AbstractMessage {

    private final Optional<Datablock> data;

    /**
     * For kryo-serializing.
     */
    @Deprecated
    public GetDataResponseMessage() {
        // Defaults to empty, meaning no datablock.
        this.data = Optional.empty();
    }

    public GetDataResponseMessage(Optional<Datablock> data) {
        this.data = data;
    }

    public Optional<Datablock> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "GetDataResponseMessage{" +
                "data=" + data +
                '}';
    }
}
