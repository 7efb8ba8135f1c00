// Stand-in for the central server: a small in-memory replacement so the daemon's jobs can run.
package ch.jaldania.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/**
 * Serves {@code GET /updates/<file>} from the {@code updates-dir} folder, for the updater's version
 * file and artifacts. Without that folder, or for a file outside it or missing, it answers 404.
 */
final class StaticFileHandler implements HttpHandler {

    private static final String PREFIX = "/updates/";

    private final Optional<Path> folder;

    StaticFileHandler(final Optional<Path> folder) {
        this.folder = folder.map(path -> path.toAbsolutePath().normalize());
    }

    @Override
    public void handle(final HttpExchange exchange) throws IOException {
        try (exchange) {
            exchange.getRequestBody().readAllBytes();
            String relativePath = exchange.getRequestURI().getPath().substring(PREFIX.length());
            Optional<Path> file = folder
                    .map(root -> root.resolve(relativePath).normalize())
                    .filter(path -> path.startsWith(folder.get()) && Files.isRegularFile(path));
            if (!"GET".equals(exchange.getRequestMethod()) || file.isEmpty()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String contentType = file.get().getFileName().toString().endsWith(".json") ? "application/json" : "application/octet-stream";
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, Files.size(file.get()));
            Files.copy(file.get(), exchange.getResponseBody());
        }
    }
}
