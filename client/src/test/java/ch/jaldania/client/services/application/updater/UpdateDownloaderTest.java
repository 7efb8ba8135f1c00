/*
 * Tests UpdateDownloader against an HTTP/1.1 server on the loopback address that runs inside the
 * test. Before each test a virtual thread accepts connections and serves each one on its own
 * virtual thread. The server looks up the request path in responses, which each test sets before
 * it starts a download, and answers 500 for any other path. One test expects
 * DownloadFailedException on a 404; the other expects a body shorter than its Content-Length to
 * leave neither an update artifact nor a ready update.
 */
package ch.jaldania.client.services.application.updater;

import ch.jaldania.common.clients.launcher.JaldaNiaPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The updater's downloads against a local HTTP/1.1 server that answers each path with a fixed
 * response and closes the connection.
 */
class UpdateDownloaderTest {

    @TempDir
    Path home;

    private ServerSocket socket;
    private String url;
    /**
     * Server threads read this map, so each test replaces it before making any request; the empty
     * default makes every path answer 500.
     */
    private Map<String, String> responses = Map.of();

    @BeforeEach
    void startServer() throws IOException {
        // Backlog 50, a port picked by the OS, and bound to loopback only.
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        url = "http://localhost:" + socket.getLocalPort();
        Thread.ofVirtual().start(() -> {
            // The loop ends when accept throws because stopServer has closed the socket.
            while (!socket.isClosed()) {
                try {
                    Socket connection = socket.accept();
                    Thread.ofVirtual().start(() -> serve(connection));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    @AfterEach
    void stopServer() throws IOException {
        // Closing the socket makes the pending accept throw, which ends the accept thread.
        socket.close();
    }

    @Test
    void anErrorStatusFailsTheDownload() {
        responses = Map.of("/missing", "HTTP/1.1 404 Not Found\r\nContent-Length: 9\r\n\r\nnot found");
        UpdateDownloader downloader = new UpdateDownloader(url + "/current-version.json", new JaldaNiaPaths(), null);

        // The client is pinned to HTTP/1.1 because the server can only speak that;
        // try-with-resources closes it afterwards.
        try (HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()) {
            assertThrows(DownloadFailedException.class, () -> downloader.download(url + "/missing", Duration.ofSeconds(30), client));
        }
    }

    @Test
    void anUpdateCutOffMidwayIsNotKept() {
        // %1$s reuses the single argument, so all four platforms get the same link.
        String links = "{\"linux\":\"%1$s\",\"mac\":\"%1$s\",\"macAarch64\":\"%1$s\",\"windows\":\"%1$s\"}";
        String version = "{\"version\":\"99.0.0\",\"updater\":" + links.formatted(url + "/updater")
                + ",\"updaterSignatures\":" + links.formatted(url + "/updater.sig") + "}";
        responses = Map.of(
                "/current-version.json", "HTTP/1.1 200 OK\r\nContent-Length: " + version.length() + "\r\n\r\n" + version,
                // announces 1000 bytes but sends 10
                "/updater", "HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n0123456789",
                "/updater.sig", "HTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\nsignature");
        // The artifact and its signature are redirected into the temp folder, so the test never
        // touches the real update paths.
        JaldaNiaPaths paths = new JaldaNiaPaths() {
            @Override
            public Path getUpdateArtifact() {
                return home.resolve("update.jar");
            }

            @Override
            public Path getUpdateArtifactSignature() {
                return home.resolve("update.jar.sig");
            }
        };

        // The test expects checkForUpdate to return normally despite the truncated download, and
        // then checks that nothing was kept.
        new UpdateDownloader(url + "/current-version.json", paths, null).checkForUpdate();

        assertFalse(Files.exists(paths.getUpdateArtifact()));
        assertFalse(paths.isUpdateReadyToUnpack());
    }

    /**
     * Takes the path from the request line (for example "GET /missing HTTP/1.1" gives "/missing")
     * and skips the headers up to the blank line. It then inserts "Connection: close" before the
     * blank line of the stored response. Closing the socket afterwards is what cuts the /updater
     * body off after 10 of its announced 1000 bytes.
     */
    private void serve(Socket connection) {
        try (connection) {
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.US_ASCII));
            String path = in.readLine().split(" ")[1];
            // At end of stream readLine returns null, and the resulting NullPointerException is
            // caught below like any other RuntimeException.
            while (!in.readLine().isEmpty()) {
                // skip the headers
            }
            connection.getOutputStream().write(responses.getOrDefault(path, "HTTP/1.1 500 -\r\nContent-Length: 0\r\n\r\n")
                    .replace("\r\n\r\n", "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        } catch (IOException | RuntimeException e) {
            // the client gave up
        }
    }
}
