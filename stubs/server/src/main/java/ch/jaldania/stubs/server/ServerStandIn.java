// Stand-in for the central server: a small in-memory replacement so the daemon's jobs can run.
package ch.jaldania.stubs.server;

import ch.jaldania.common.interfaces.ApplicationServiceInterface;
import ch.jaldania.common.interfaces.FriendshipServerInterface;
import ch.jaldania.common.interfaces.TestServerInterface;
import ch.jaldania.common.interfaces.UserServerInterface;
import ch.jaldania.common.services.SystemPropertyService;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;

/**
 * Starts the stand-in for the central server on the JDK's HTTP server. Settings (system properties
 * or {@code key=value} arguments): {@code port} (default 58200) and {@code updates-dir} (the folder
 * served under {@code /updates/}; none by default). Each call of main starts an independent server
 * with its own state.
 */
public final class ServerStandIn {

    private static final String DEFAULT_PORT = "58200";

    private ServerStandIn() {
    }

    /**
     * Starts the server and returns; the server's threads keep the JVM alive.
     */
    public static void main(final String[] args) throws IOException {
        SystemPropertyService.storeArgsAsSystemProperties(args);
        int port = Integer.parseInt(System.getProperty("port", DEFAULT_PORT));
        Optional<Path> updatesDir = Optional.ofNullable(System.getProperty("updates-dir")).map(Path::of);

        LetterboxRelay letterboxRelay = new LetterboxRelay(port);
        InMemoryServer inMemoryServer = new InMemoryServer(letterboxRelay);

        // Only local clients: the letterbox URLs handed out name localhost anyway.
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        httpServer.createContext("/", new InterfaceDispatcher(inMemoryServer, List.of(
                UserServerInterface.class,
                FriendshipServerInterface.class,
                ApplicationServiceInterface.class,
                TestServerInterface.class)));
        httpServer.createContext("/letterbox/", letterboxRelay);
        httpServer.createContext("/updates/", new StaticFileHandler(updatesDir));
        // Long polls block their thread, so every exchange gets its own virtual thread.
        httpServer.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        httpServer.start();
        System.out.println("stand-in server listening on " + port);
    }
}
