/*
 * Forwards the data block carried by a restore data response to the open restore tasks, and logs a
 * warning when a response arrives without a block. The Factory requires the logged-in
 * OpenRestoreTasks before it builds the handler.
 */
package ch.jaldania.client.services.restore.messagehandler.response;

import ch.jaldania.client.services.connectors.client.details.AbstractMessageHandler;
import ch.jaldania.client.services.connectors.client.details.MessageSerializer;
import ch.jaldania.client.services.messages.GetDataResponseMessage;
import ch.jaldania.client.services.restore.OpenRestoreTasks;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.common.clients.db.entities.Datablock;

import jakarta.enterprise.context.Dependent;

import java.util.Optional;
import java.util.Set;

public class GetDataResponseMessageHandler extends AbstractMessageHandler<GetDataResponseMessage> {
    /**
     * Shared restore-task tracker that receives each non-empty block this handler gets.
     */
    private final OpenRestoreTasks openRestoreTasks;

    public GetDataResponseMessageHandler(final OpenRestoreTasks openRestoreTasks) {
        super(GetDataResponseMessage.class);

        this.openRestoreTasks = openRestoreTasks;
    }

    @Override
    public void handleReceive(final MessageSerializer.ReceivedMessageAndSender<GetDataResponseMessage> messageAndSender) {
        final Optional<Datablock> data = messageAndSender.message().getData();

        // An empty Optional is only logged, so from here no restore task is told about the part
        // that did not arrive.
        if (data.isPresent()) {
            this.openRestoreTasks.gotPartOfAFile(data.get());
        } else {
            this.logger.warn("Got the requested data but it was empty.");
        }
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<GetDataResponseMessageHandler> {
        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            // Listing OpenRestoreTasks here lets build fetch it with getRequiredType.
            return Set.of(OpenRestoreTasks.class);
        }

        @Override
        public GetDataResponseMessageHandler build(final PreRequiredTypes preRequiredTypes) {
            return new GetDataResponseMessageHandler(preRequiredTypes.getRequiredType(OpenRestoreTasks.class));
        }
    }
}
