// Stand-in for the central server: a small in-memory replacement so the daemon's jobs can run.
package ch.jaldania.stubs.server;

import ch.jaldania.common.models.letterbox.AddResult;
import ch.jaldania.common.models.letterbox.Status;
import ch.jaldania.common.services.Constants;
import ch.jaldania.common.services.JsonService;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The letterbox relay: one box per (sender → recipient) pair of friends, each with a FIFO queue of
 * letters (the raw bodies the sender posted). Served under {@code /letterbox/}:
 * <ul>
 *     <li>{@code POST /letterbox/<boxId>?k=<postSecret>} stores the body and answers 200 with
 *     {@code AddResult(true, 0)};</li>
 *     <li>{@code GET /letterbox/<boxId>/status?k=<postSecret>} answers 200 with {@code Status};</li>
 *     <li>{@code GET /letterbox/<boxId>/fetch?k=<fetchSecret>} is a long poll that answers 200 with
 *     one letter, or 204 after MAX_CONNECTION_DURATION.</li>
 * </ul>
 * An unknown box or a wrong secret gives 404.
 */
final class LetterboxRelay implements HttpHandler {

    private final int port;
    private final SecureRandom random = new SecureRandom();
    private final Map<Long, Letterbox> boxesById = new HashMap<>();
    private final Map<List<Long>, Letterbox> boxesBySenderAndRecipient = new HashMap<>();
    private long lastBoxId = 0;

    /**
     * @param port the port the URLs handed out name
     */
    LetterboxRelay(final int port) {
        this.port = port;
    }

    /**
     * The box in which the sender posts letters for the recipient, created if there is none yet.
     */
    synchronized Letterbox getOrCreate(final long senderId, final long recipientId) {
        return boxesBySenderAndRecipient.computeIfAbsent(List.of(senderId, recipientId), key -> {
            var letterbox = new Letterbox(++lastBoxId, newSecret(), newSecret());
            boxesById.put(letterbox.id, letterbox);
            return letterbox;
        });
    }

    /**
     * Removes the boxes between the two users in both directions, with their letters.
     */
    synchronized void removeBetween(final long userId, final long otherUserId) {
        for (var key : List.of(List.of(userId, otherUserId), List.of(otherUserId, userId))) {
            Optional.ofNullable(boxesBySenderAndRecipient.remove(key)).ifPresent(letterbox -> boxesById.remove(letterbox.id));
        }
    }

    String getPostUrl(final Letterbox letterbox) {
        return "http://localhost:" + port + "/letterbox/" + letterbox.id + "?k=" + letterbox.postSecret;
    }

    String getFetchUrl(final Letterbox letterbox) {
        return "http://localhost:" + port + "/letterbox/" + letterbox.id + "/fetch?k=" + letterbox.fetchSecret;
    }

    private synchronized Optional<Letterbox> find(final long id) {
        return Optional.ofNullable(boxesById.get(id));
    }

    private String newSecret() {
        byte[] secret = new byte[16];
        random.nextBytes(secret);
        return HexFormat.of().formatHex(secret);
    }

    @Override
    public void handle(final HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // "", "letterbox", "<boxId>" and optionally "status" or "fetch"
            String[] segments = exchange.getRequestURI().getPath().split("/");
            String query = Optional.ofNullable(exchange.getRequestURI().getRawQuery()).orElse("");
            Optional<Letterbox> letterbox = segments.length >= 3 && segments.length <= 4 && segments[2].matches("\\d{1,18}")
                    ? find(Long.parseLong(segments[2]))
                    : Optional.empty();
            String action = segments.length == 4 ? segments[3] : "";
            String method = exchange.getRequestMethod();
            if (letterbox.isPresent() && action.isEmpty() && method.equals("POST") && query.equals("k=" + letterbox.get().postSecret)) {
                letterbox.get().post(body);
                sendJson(exchange, new AddResult(true, 0));
            } else if (letterbox.isPresent() && action.equals("status") && method.equals("GET") && query.equals("k=" + letterbox.get().postSecret)) {
                sendJson(exchange, letterbox.get().getStatus());
            } else if (letterbox.isPresent() && action.equals("fetch") && method.equals("GET") && query.equals("k=" + letterbox.get().fetchSecret)) {
                fetch(exchange, letterbox.get());
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        }
    }

    private static void fetch(final HttpExchange exchange, final Letterbox letterbox) throws IOException {
        Optional<byte[]> letter = letterbox.fetch();
        if (letter.isEmpty()) {
            exchange.sendResponseHeaders(204, -1);
            return;
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, letter.get().length);
            exchange.getResponseBody().write(letter.get());
            exchange.getResponseBody().flush();
        } catch (IOException e) {
            // The fetcher went away: keep the letter for the next fetch.
            letterbox.putBack(letter.get());
            throw e;
        }
    }

    private static void sendJson(final HttpExchange exchange, final Object value) throws IOException {
        byte[] json = JsonService.get().asBytes(value);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, json.length);
        exchange.getResponseBody().write(json);
    }

    /**
     * One box: the queued letters and when its recipient fetched.
     */
    static final class Letterbox {

        private final long id;
        private final String postSecret;
        private final String fetchSecret;
        private final ArrayDeque<byte[]> letters = new ArrayDeque<>();
        private int pendingFetches = 0;
        /**
         * When the last fetch ended; null if the recipient never fetched.
         */
        private OffsetDateTime lastFetch = null;

        private Letterbox(final long id, final String postSecret, final String fetchSecret) {
            this.id = id;
            this.postSecret = postSecret;
            this.fetchSecret = fetchSecret;
        }

        private synchronized void post(final byte[] letter) {
            letters.addLast(letter);
            notifyAll();
        }

        private synchronized void putBack(final byte[] letter) {
            letters.addFirst(letter);
            notifyAll();
        }

        /**
         * Waits up to MAX_CONNECTION_DURATION for a letter and takes it out of the queue.
         */
        private synchronized Optional<byte[]> fetch() {
            long deadline = System.nanoTime() + Constants.MAX_CONNECTION_DURATION.toNanos();
            pendingFetches++;
            try {
                while (letters.isEmpty()) {
                    long remainingMillis = (deadline - System.nanoTime()) / 1_000_000;
                    if (remainingMillis <= 0) {
                        break;
                    }
                    wait(remainingMillis);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                pendingFetches--;
                lastFetch = OffsetDateTime.now();
            }
            return Optional.ofNullable(letters.pollFirst());
        }

        /**
         * Online while a fetch is pending, or if the last fetch ended within
         * MAX_LETTERBOX_RECONNECTION_DELAY + MAX_CONNECTION_DURATION (the recipient's longest pause
         * between two fetches plus one long poll).
         */
        private synchronized Status getStatus() {
            OffsetDateTime now = OffsetDateTime.now();
            if (pendingFetches > 0) {
                return new Status(true, now);
            }
            if (lastFetch == null) {
                return new Status(false);
            }
            OffsetDateTime onlineSince = now.minus(Constants.MAX_LETTERBOX_RECONNECTION_DELAY).minus(Constants.MAX_CONNECTION_DURATION);
            return new Status(lastFetch.isAfter(onlineSince), lastFetch);
        }
    }
}
