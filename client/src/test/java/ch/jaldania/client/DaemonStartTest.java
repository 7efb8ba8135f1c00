/*
 * Starts one daemon in its own home directory and checks that its ping endpoints answer, that the
 * GUI config gives 401 to a request sent with no cookie but 204 through daemon.get, and that the
 * daemon's log file is not empty.
 */
package ch.jaldania.client;

import org.junit.jupiter.api.Test;

import java.net.http.HttpRequest;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DaemonStartTest {

    @Test
    void startsAndGuardsItsApi() throws Exception {
        try (TestDaemon daemon = TestDaemon.start("start")) {
            assertEquals("[\"pong\"]", daemon.get("/api/ping").body());
            assertEquals(200, daemon.get("/client-client/ping").statusCode());
            assertEquals(401, TestDaemon.send(HttpRequest.newBuilder(daemon.uri("/api/gui/config")).GET(), null).statusCode());
            assertEquals(204, daemon.get("/api/gui/config").statusCode());
            assertTrue(Files.size(daemon.home.resolve(".jaldania/logs/client-daemon.log")) > 0);
        }
    }
}
