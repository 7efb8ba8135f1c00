/*
 * Message that only carries a text. The static field is shared by all instances in the JVM, and it
 * is volatile so that a test thread sees the value written by the handler thread.
 */
package ch.jaldania.client.services.messages;

import org.jetbrains.annotations.Nullable;

/**
 * Carries a text for tests. The receiving handler keeps the latest text in a static field, which
 * Kryo does not transfer.
 */
public class TestMessage extends AbstractMessage {

    /**
     * Set by TestMessageHandler on every receipt; null until the first one.
     */
    @Nullable
    public static volatile String latestReceivedText;

    /**
     * This is the only instance state that is sent with the message.
     */
    private final String text;

    /**
     * For kryo-serializing.
     */
    @Deprecated
    public TestMessage() {
        this.text = "";
    }

    public TestMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        // The text is printed in single quotes, so leading and trailing spaces stay visible.
        return "TestMessage{" +
                "text='" + text + '\'' +
                '}';
    }
}
