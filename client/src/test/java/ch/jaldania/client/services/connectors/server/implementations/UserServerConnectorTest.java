/*
 * Starts a ServerStandIn on a free local port, creates two accounts through one
 * UserServerConnector and gives them different letterbox levels. A second, fresh connector then
 * reads both back, so each account must return its own level and not whichever level was set last.
 */
package ch.jaldania.client.services.connectors.server.implementations;

import ch.jaldania.client.services.connectors.server.ConnectionInfo;
import ch.jaldania.common.models.user.LetterboxPreference;
import ch.jaldania.common.models.user.LetterboxPreference.Level;
import ch.jaldania.common.models.user.SupportedLanguage;
import ch.jaldania.stubs.server.ServerStandIn;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.ServerSocket;

import static org.junit.jupiter.api.Assertions.assertEquals;

class UserServerConnectorTest {

    @Test
    void eachAccountGetsItsOwnLetterboxPreference() throws IOException {
        int port;
        // Binding port 0 lets the system choose a free port. The socket is closed at once so that
        // ServerStandIn can bind the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ServerStandIn.main(new String[]{"port=" + port});
        var connectionInfo = new ConnectionInfo("http://localhost:" + port);
        var otherApp = new UserServerConnector(connectionInfo);
        // createUser5 returns an Optional, so an empty result fails the test here, before any
        // preference is set.
        String first = otherApp.createUser5("first@preference.test", "pw".toCharArray(), "1", SupportedLanguage.ENGLISH).orElseThrow();
        String second = otherApp.createUser5("second@preference.test", "pw".toCharArray(), "1", SupportedLanguage.ENGLISH).orElseThrow();
        otherApp.setLetterboxPreference(first, new LetterboxPreference(Level.NEVER));
        otherApp.setLetterboxPreference(second, new LetterboxPreference(Level.FORCE_SEND));

        // A separate connector does the reading, so the levels cannot come from anything the
        // writing connector kept.
        var connector = new UserServerConnector(connectionInfo);

        assertEquals(Level.NEVER, connector.getLetterboxPreference(first).getLevel());
        assertEquals(Level.FORCE_SEND, connector.getLetterboxPreference(second).getLevel());
    }
}
