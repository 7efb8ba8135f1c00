/*
 * Signs up two daemons whose setting allows only letterbox connections, makes them friends, and
 * checks from their friend lists and logs that they connect through the server and restore each
 * other's listings that way. Both start in parallel before the single test and close after it;
 * every check that waits on messages between them polls with a 90-second deadline.
 */
package ch.jaldania.client;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Two friends whose daemons may only reach each other through the stand-in's letterboxes: the
 * connectingStrategy setting leaves PushToServer (and the always-on PollFromServer).
 */
class LetterboxConnectionTest {

    /**
     * Passed to both daemons when they start; the friend list must then show kind byServer with
     * quality 50.
     */
    private static final String LETTERBOX_ONLY = "connectingStrategy=PushToServerConnectingStrategy";
    private static final String RUN = Long.toString(System.nanoTime(), 36);
    private static final String MAIL_C = "c-" + RUN + "@letterbox.test";
    private static final String MAIL_D = "d-" + RUN + "@letterbox.test";

    private static TestDaemon c;
    private static TestDaemon d;

    @BeforeAll
    static void startTwoDaemons() throws Exception {
        // d starts on another thread while c starts on this one; the join in finally sets d even
        // when c's start throws, so stop can close it.
        CompletableFuture<TestDaemon> startingD = CompletableFuture.supplyAsync(() -> TestDaemon.startSignedUp("letterbox-d", MAIL_D, LETTERBOX_ONLY));
        try {
            c = TestDaemon.startSignedUp("letterbox-c", MAIL_C, LETTERBOX_ONLY);
        } finally {
            d = startingD.join();
        }
    }

    @AfterAll
    static void stop() throws InterruptedException {
        for (TestDaemon daemon : new TestDaemon[]{c, d}) {
            if (daemon != null) {
                daemon.close();
            }
        }
    }

    @Test
    void confirmedFriendsExchangeMessagesThroughTheLetterboxes() throws Exception {
        assertEquals(201, c.put("/api/friends", "{\"mail\":\"" + MAIL_D + "\"}").statusCode());
        assertEquals(201, d.put("/api/friends", "{\"mail\":\"" + MAIL_C + "\"}").statusCode());
        // Matched as a substring of the list's body, so it depends on the exact field order and
        // compact JSON.
        String byServer = "\"connectionQuality\":{\"quality\":50,\"kind\":\"byServer\"}";
        // The first put only asks and the second confirms; only a confirmed friendship is expected
        // to reach this quality on both sides.
        TestDaemon.awaitTrue(Duration.ofSeconds(90), () -> friends(c).contains(byServer) && friends(d).contains(byServer));

        // Each daemon, on reaching its new friend, asks for the friend's listings to restore its
        // cache: the friend handles the requests and the answers come back, all by letterbox.
        long idC = id(c);
        long idD = id(d);
        // With nothing stored yet, the friend lists 0 hashes; each side's log must show the
        // friend's listing and its own restored hashes and metadata.
        TestDaemon.awaitTrue(Duration.ofSeconds(90), () -> log(d).contains("Listing 0 hashes to send back to UserInfo[id=" + idC)
                && log(c).contains("Restored/Updated all hashes from " + MAIL_D)
                && log(c).contains("Restored/Updated all metadata from " + MAIL_D));
        TestDaemon.awaitTrue(Duration.ofSeconds(90), () -> log(c).contains("Listing 0 hashes to send back to UserInfo[id=" + idD)
                && log(d).contains("Restored/Updated all hashes from " + MAIL_C)
                && log(d).contains("Restored/Updated all metadata from " + MAIL_C));
    }

    private static String body(final HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    private static String friends(final TestDaemon daemon) {
        try {
            return body(daemon.get("/api/friends"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long id(final TestDaemon daemon) throws IOException {
        // Takes the digits after the first "id": in the user JSON; a body without such a field
        // fails in parseLong.
        return Long.parseLong(body(daemon.get("/api/user")).replaceAll(".*\"id\":(\\d+).*", "$1"));
    }

    private static String log(final TestDaemon daemon) {
        try {
            return Files.readString(daemon.home.resolve(Path.of(".jaldania", "logs", "client-daemon.log")));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
