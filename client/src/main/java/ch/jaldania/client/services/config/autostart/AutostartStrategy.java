/*
 * Platform hook that adds or removes the application's autostart entry.
 */
package ch.jaldania.client.services.config.autostart;

public interface AutostartStrategy {

    void add() throws FailedToAddAutostart;

    void remove();

    boolean isImplementedOnPlatform();
}
