/*
 * Starts and stops the client daemon's Helidon MicroProfile REST server. main runs inside
 * KeepProcessHierarchyAlive, stores the arguments as system properties, then starts on the
 * configured client-port or 58300; startServerOnRandomPort starts on a free port instead. Both go
 * through startServer, which keeps the running server in one static field that shutdown later
 * stops and clears.
 */
package ch.jaldania.client;

import ch.jaldania.architecture.NotThreadSafe;
import ch.jaldania.architecture.NotThreadSafeReason;
import ch.jaldania.common.clients.launcher.KeepProcessHierarchyAlive;
import ch.jaldania.common.services.SystemPropertyService;

import io.helidon.microprofile.server.Server;

import jakarta.enterprise.context.ApplicationScoped;

import java.time.Duration;
import java.util.Optional;

import org.eclipse.microprofile.config.Config;
import org.eclipse.microprofile.config.ConfigProvider;
import org.jetbrains.annotations.Nullable;

@ApplicationScoped
@NotThreadSafe(reason = NotThreadSafeReason.onlyUsedLocally)
public class ClientDaemonApplication {

    /**
     * Total start attempts for a fixed port; with the 2 s delay after each failure, giving up
     * takes about 10 s of sleeping.
     */
    private static final int BIND_RETRY_ATTEMPTS = 5;

    private static final Duration BIND_RETRY_DELAY = Duration.ofSeconds(2);

    private static @Nullable Server server;

    static void main(final String[] args) {
        KeepProcessHierarchyAlive.run(args, () -> {
            // Makes a macOS quit request close all windows instead of exiting the process
            // directly.
            System.setProperty("apple.eawt.quitStrategy", "CLOSE_ALL_WINDOWS");
            SystemPropertyService.storeArgsAsSystemProperties(args);
            final Config config = ConfigProvider.getConfig();
            startServer(config, config.getOptionalValue("client-port", int.class).orElse(58300));
            return Optional.empty();
        });
    }

    public static int startServerOnRandomPort() {
        // Port 0 never takes the retry path, so this returns the port the server actually picked.
        return startServer(ConfigProvider.getConfig(), 0);
    }

    /*
     * Port 0 lets the server pick a free one. If a fixed port could not be bound,
     * the server is stopped and started again after a short delay.
     */
    private static int startServer(final Config config, final int port) {
        for (int attempt = 1; attempt <= BIND_RETRY_ATTEMPTS; attempt++) {
            server = Server.builder()
                    .config(config)
                    .port(port)
                    .build();
            server.start();
            // Port 0 accepts whatever port was chosen. A fixed port counts only if the
            // started server reports that same port.
            if (port == 0 || server.port() == port) {
                return server.port();
            }
            System.err.println("Failed to bind daemon REST port " + port
                    + " (attempt " + attempt + "/" + BIND_RETRY_ATTEMPTS
                    + "), retrying in " + BIND_RETRY_DELAY);
            // The mismatched server is stopped before a new one is built; the static field still
            // points to it until the next build.
            server.stop();
            sleepBeforeRetry();
        }
        throw new IllegalStateException(
                "Failed to bind daemon REST port " + port + " after " + BIND_RETRY_ATTEMPTS + " attempts");
    }

    private static void sleepBeforeRetry() {
        try {
            Thread.sleep(BIND_RETRY_DELAY.toMillis());
        } catch (final InterruptedException e) {
            // Restores the interrupt flag before rethrowing unchecked, which ends the retry loop
            // and lets the caller still see the interrupt.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    public synchronized void shutdown() {
        // Null after a shutdown, so repeated calls do nothing.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    @Override
    public String toString() {
        return "ClientDaemonApplication{}";
    }
}
