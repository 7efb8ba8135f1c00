/*
 * Handles a received TestMessage by storing its text in the static TestMessage.latestReceivedText
 * and printing it to standard output, shortened when it is long.
 */
package ch.jaldania.client.services.connectors.client;

import ch.jaldania.client.services.connectors.client.details.AbstractMessageHandler;
import ch.jaldania.client.services.connectors.client.details.MessageSerializer;
import ch.jaldania.client.services.messages.TestMessage;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;

import jakarta.enterprise.context.Dependent;

public class TestMessageHandler extends AbstractMessageHandler<TestMessage> {

    public TestMessageHandler() {
        super(TestMessage.class);
    }

    @Override
    public void handleReceive(MessageSerializer.ReceivedMessageAndSender<TestMessage> messageAndSender) {
        String text = messageAndSender.message().getText();
        // Stored before printing; each received TestMessage overwrites the previous value.
        TestMessage.latestReceivedText = text;
        // Example: a 100-character text prints whole; a 250-character text prints its first 100
        // characters followed by "... (Total 250 Zeichen)".
        if (text.length() <= 100) {
            System.out.println(text);
        } else {
            System.out.println(text.substring(0, 100) + "... (Total " + text.length() + " Zeichen)");
        }
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<TestMessageHandler> {

        /**
         * The handler has no dependencies, so the supplied prerequisites are ignored.
         */
        @Override
        public TestMessageHandler build(PreRequiredTypes preRequiredTypes) {
            return new TestMessageHandler();
        }
    }
}
