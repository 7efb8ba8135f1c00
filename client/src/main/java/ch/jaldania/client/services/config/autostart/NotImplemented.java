/*
 * Fallback strategy that reports no platform support; add and remove throw, so callers check
 * isImplementedOnPlatform first. @Alternative leaves it disabled unless selected.
 */
package ch.jaldania.client.services.config.autostart;

import jakarta.enterprise.inject.Alternative;

@Alternative
public class NotImplemented implements AutostartStrategy {

    @Override
    public void add() throws FailedToAddAutostart {
        throw new FailedToAddAutostart("Should check isImplementedOnPlatform() first");
    }

    @Override
    public void remove() {
        throw new IllegalStateException("Should check isImplementedOnPlatform() first");
    }

    @Override
    public boolean isImplementedOnPlatform() {
        return false;
    }
}
