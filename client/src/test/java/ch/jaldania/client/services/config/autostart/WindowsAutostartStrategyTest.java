/*
 * Expects run to throw IOException when the command exits with a failure and to return normally
 * when it succeeds, using the false and true commands as the two outcomes.
 */
package ch.jaldania.client.services.config.autostart;

import ch.jaldania.common.clients.launcher.JaldaNiaPaths;

import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

class WindowsAutostartStrategyTest {

    @Test
    void aFailingCommandFailsTheRun() {
        WindowsAutostartStrategy strategy = new WindowsAutostartStrategy(new JaldaNiaPaths());

        assertThrows(IOException.class, () -> strategy.run("false"));
        assertDoesNotThrow(() -> strategy.run("true"));
    }
}
