/*
 * Callback that is handed a Connection; it can be written as a lambda.
 */
package ch.jaldania.client.services.connectors.client.details;

@FunctionalInterface
public interface NewConnectionHandler {
    void accept(Connection<?> connection);
}
