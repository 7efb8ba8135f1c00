/*
 * Drives two signed-up daemons, a and b, through a friendship's whole life over their HTTP APIs,
 * each ordered test building on the state the one before left. The static daemons and ids are set
 * once before all tests and closed after them, so the @Order values must stay: the limit, logout
 * and delete tests need the friendship confirmed in the first. Results that depend on messages
 * between the daemons are polled with a deadline through awaitFriend or TestDaemon.awaitTrue
 * instead of asserted once.
 */
package ch.jaldania.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The friend jobs of two users, each with a daemon of its own (all connecting strategies), against
 * the stand-in: ask, confirm, list and watch, limit, usage, and the two ways to end a friendship.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FriendJobsTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Storage limit a friendship starts with: in the first test b's side of a fresh request shows
     * it as storageLimitToFriend, and a's side shows it as storageLimitFromFriend.
     */
    private static final long DEFAULT_LIMIT = 10_000_000_000L;
    /**
     * Base-36 nanoTime, so each run signs up new mail addresses and does not meet accounts or
     * friendships from an earlier run.
     */
    private static final String RUN = Long.toString(System.nanoTime(), 36);
    private static final String MAIL_A = "a-" + RUN + "@friends.test";
    private static final String MAIL_B = "b-" + RUN + "@friends.test";

    /**
     * Shared by all tests and set only in startTwoDaemons; a test that fails can leave them in a
     * state the later tests do not expect.
     */
    private static TestDaemon a;
    private static TestDaemon b;
    private static long idA;
    private static long idB;

    @BeforeAll
    static void startTwoDaemons() throws Exception {
        // b starts on another thread while a starts on this one; the join in finally sets b even
        // when a's start throws, so stop can still close it.
        CompletableFuture<TestDaemon> startingB = CompletableFuture.supplyAsync(() -> TestDaemon.startSignedUp("friends-b", MAIL_B));
        try {
            a = TestDaemon.startSignedUp("friends-a", MAIL_A);
        } finally {
            b = startingB.join();
        }
        // The ids are how each daemon's friend list is searched for the other, through friendIn.
        idA = json(a.get("/api/user")).get("id").asLong();
        idB = json(b.get("/api/user")).get("id").asLong();
    }

    @AfterAll
    static void stop() throws InterruptedException {
        // A daemon whose start threw is still null here and is skipped.
        for (TestDaemon daemon : new TestDaemon[]{a, b}) {
            if (daemon != null) {
                daemon.close();
            }
        }
    }

    @Test
    @Order(1)
    void askConfirmListAndWatch() throws Exception {
        HttpResponse<String> asked = a.put("/api/friends", mail(MAIL_B));
        assertEquals(201, asked.statusCode(), asked.body());
        // After only the asking, the answer holds a single link from a to b.
        JsonNode links = json(asked).get("links");
        assertEquals(1, links.size());
        assertEquals(MAIL_A, links.get(0).get("from").get("mail").asText());
        assertEquals(MAIL_B, links.get(0).get("to").get("mail").asText());

        // On b's side the request is incoming: b gets nothing from a yet (0), and would give a the
        // default limit.
        awaitFriend(b, idA, friend -> friend.get("type").asText().equals("incoming")
                && friend.get("storageLimitFromFriend").asLong() == 0
                && friend.get("storageLimitToFriend").asLong() == DEFAULT_LIMIT);
        HttpResponse<String> listed = a.get("/api/friends");
        JsonNode outgoing = friendIn(listed, idB).orElseThrow();
        assertEquals("outgoing", outgoing.get("type").asText());
        assertEquals(MAIL_B, outgoing.get("mail").asText());
        assertEquals(DEFAULT_LIMIT, outgoing.get("storageLimitFromFriend").asLong());
        assertEquals(0, outgoing.get("storageLimitToFriend").asLong());
        // This ETag stands for the list with b still outgoing; the watch below must wait on it.
        String eTag = eTag(listed);

        // With the current ETag the watch waits, and answers when the other confirms.
        CompletableFuture<HttpResponse<String>> watch = CompletableFuture.supplyAsync(() -> whenChanged(a, eTag));
        // Two seconds without an answer show the long poll is blocking and not answering at once.
        Thread.sleep(2000);
        assertFalse(watch.isDone(), "whenChanged answered before anything changed");
        HttpResponse<String> confirmed = b.put("/api/friends", mail(MAIL_A));
        assertEquals(201, confirmed.statusCode(), confirmed.body());
        // Confirming adds the link back from b to a, so there are now two.
        assertEquals(2, json(confirmed).get("links").size());
        HttpResponse<String> changed = watch.get(30, TimeUnit.SECONDS);
        assertEquals(200, changed.statusCode());
        assertEquals("confirmed", friendIn(changed, idB).orElseThrow().get("type").asText());

        // Unchanged friendships: the next answer before the long poll's end comes from a connection.
        String confirmedETag = eTag(changed);
        long start = System.nanoTime();
        HttpResponse<String> byConnection = whenChanged(a, confirmedETag);
        // Answering within 45 seconds shows something other than a friendship change ended the
        // poll; the same ETag below shows the list itself did not change.
        assertTrue(System.nanoTime() - start < Duration.ofSeconds(45).toNanos(), "no connection change was told");
        assertEquals(confirmedETag, eTag(byConnection));

        // A stale ETag is answered at once, about as fast as the plain list.
        start = System.nanoTime();
        a.get("/api/friends");
        long listing = System.nanoTime() - start;
        start = System.nanoTime();
        assertEquals(200, whenChanged(a, "stale").statusCode());
        // The answer to "stale" may take at most the time of one plain list plus five seconds.
        assertTrue(System.nanoTime() - start < listing + Duration.ofSeconds(5).toNanos());

        // The two daemons reach each other directly, in both directions.
        awaitFriend(a, idB, friend -> friend.get("connectionQuality").toString().equals("{\"quality\":100,\"kind\":\"direct\"}"));
        awaitFriend(b, idA, friend -> friend.get("connectionQuality").toString().equals("{\"quality\":100,\"kind\":\"direct\"}"));
    }

    @Test
    @Order(2)
    void ownMailIsRefusedAndAnUnknownMailInvited() throws Exception {
        HttpResponse<String> own = a.put("/api/friends", mail(MAIL_A));
        assertEquals(400, own.statusCode());
        // Asking oneself gives 400 with this exact text in the body.
        assertEquals("Cannot add yourself as a friend", own.body());

        String unknown = "nobody-" + RUN + "@friends.test";
        PrintStream standardOut = System.out;
        ByteArrayOutputStream standInOutput = new ByteArrayOutputStream();
        // This JVM's standard output is captured, since the invitation line is looked for there;
        // finally puts the old stream back even when the assertion throws.
        System.setOut(new PrintStream(standInOutput, true));
        try {
            assertEquals(404, a.put("/api/friends", mail(unknown)).statusCode());
        } finally {
            System.setOut(standardOut);
        }
        assertTrue(standInOutput.toString().contains("invitation of " + unknown + " recorded"), standInOutput.toString());
        // Neither the refused nor the invited mail was added: a still lists only b.
        assertEquals(1, json(a.get("/api/friends")).size());
    }

    @Test
    @Order(3)
    void storageLimitUsageAndOverview() throws Exception {
        // a sets the limit it gives b; a then shows it as storageLimitFromFriend and b as
        // storageLimitToFriend.
        assertEquals(204, a.put("/api/friends/" + idB + "/limit/5000000", "").statusCode());
        awaitFriend(a, idB, friend -> friend.get("storageLimitFromFriend").asLong() == 5_000_000);
        awaitFriend(b, idA, friend -> friend.get("storageLimitToFriend").asLong() == 5_000_000);
        // An id that is not a friend, such as 987654321, gives 400 here, as it does for usedBytes
        // below.
        assertEquals(400, a.put("/api/friends/987654321/limit/1", "").statusCode());

        HttpResponse<String> used = a.get("/api/friends/" + idB + "/usedBytes");
        assertEquals(200, used.statusCode());
        // Nothing has been stored for b yet, so the body is 0.
        assertEquals(0, Long.parseLong(used.body()));
        assertEquals(400, a.get("/api/friends/987654321/usedBytes").statusCode());

        JsonNode overview = json(a.get("/api/friends/storageOverview"));
        assertTrue(overview.get("totalSize").asLong() >= overview.get("freeSize").asLong());
        assertTrue(overview.get("freeSize").asLong() > 0);
    }

    @Test
    @Order(4)
    void aLoggedOutFriendStopsPollingAndSendsItsKeysAtLogin() throws Exception {
        assertEquals(204, b.post("/api/logout", "").statusCode());
        // Once its last polls have run out, the logged-out daemon is no longer reachable directly
        // (at most through the letterbox it fetched from shortly before).
        TestDaemon.awaitTrue(Duration.ofSeconds(100), () -> friendOf(a, idB)
                .map(friend -> friend.get("connectionQuality").get("quality").asInt() <= 50).orElse(false));

        // The password is "pw-" followed by the mail, the same rule the delete test below uses for
        // a.
        HttpResponse<String> login = b.post("/api/login", "{\"username\":\"" + MAIL_B + "\",\"password\":\"pw-" + MAIL_B + "\",\"autologin\":false}");
        assertEquals(204, login.statusCode(), login.body());
        // At login the daemon sends its ciphering data and public key to its friend, who keeps
        // them in the friend's storage and answers.
        TestDaemon.awaitTrue(Duration.ofSeconds(60), () -> usedBytes(a, idB) > 0);
        TestDaemon.awaitTrue(Duration.ofSeconds(60), () -> log(b).contains("Ciphering data and public key successfully sent to UserInfo[id=" + idA));
        awaitFriend(a, idB, friend -> friend.get("connectionQuality").get("quality").asInt() > 50);
    }

    @Test
    @Order(5)
    void deleteAndDecline() throws Exception {
        // A confirmed friendship cannot be declined (400), and declining or deleting an unknown id
        // gives 404.
        assertEquals(400, a.post("/api/friends/" + idB + "/decline", "").statusCode());
        assertEquals(404, a.post("/api/friends/987654321/decline", "").statusCode());
        // Deleting needs the account password; a wrong one gives 401.
        assertEquals(401, a.post("/api/friends/" + idB + "/delete", password("wrong")).statusCode());
        assertEquals(404, a.post("/api/friends/987654321/delete", password("pw-" + MAIL_A)).statusCode());
        // None of the refused calls above changed the list: b is still a's only friend.
        assertEquals(1, json(a.get("/api/friends")).size());

        assertEquals(204, a.post("/api/friends/" + idB + "/delete", password("pw-" + MAIL_A)).statusCode());
        // Deleting on a's side must end the friendship on b's side too.
        awaitNoFriends(a);
        awaitNoFriends(b);

        // b asks again, so a has an incoming request to decline; declining must also empty both
        // lists.
        assertEquals(201, b.put("/api/friends", mail(MAIL_A)).statusCode());
        awaitFriend(a, idB, friend -> friend.get("type").asText().equals("incoming"));
        assertEquals(204, a.post("/api/friends/" + idB + "/decline", "").statusCode());
        awaitNoFriends(a);
        awaitNoFriends(b);
    }

    /**
     * Built by concatenation without escaping, so the mail must not hold a quote or backslash;
     * password below has the same rule.
     */
    private static String mail(final String mail) {
        return "{\"mail\":\"" + mail + "\"}";
    }

    private static String password(final String password) {
        return "{\"password\":\"" + password + "\"}";
    }

    /**
     * Sends If-None-Match with the given ETag and the GUI cookie; IOException is rethrown
     * unchecked so the call fits in CompletableFuture.supplyAsync.
     */
    private static HttpResponse<String> whenChanged(final TestDaemon daemon, final String eTag) {
        try {
            return TestDaemon.send(HttpRequest.newBuilder(daemon.uri("/api/friends/whenChanged")).header("If-None-Match", eTag).GET(), daemon.guiCookie());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String eTag(final HttpResponse<String> response) {
        // Throws NoSuchElementException when the response carries no ETag.
        return response.headers().firstValue("ETag").orElseThrow();
    }

    private static JsonNode json(final HttpResponse<String> response) throws IOException {
        // Fails the test on any status outside 200 to 299, showing the body as the message, before
        // parsing.
        assertEquals(2, response.statusCode() / 100, response.body());
        return JSON.readTree(response.body());
    }

    /**
     * Scans the list for the entry with this id; empty when there is none, which the await helpers
     * count as not met yet.
     */
    private static Optional<JsonNode> friendIn(final HttpResponse<String> list, final long friendId) throws IOException {
        for (JsonNode friend : json(list)) {
            if (friend.get("id").asLong() == friendId) {
                return Optional.of(friend);
            }
        }
        return Optional.empty();
    }

    private static Optional<JsonNode> friendOf(final TestDaemon daemon, final long friendId) {
        try {
            return friendIn(daemon.get("/api/friends"), friendId);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Its test method declares no exceptions, so awaitFriend can pass it to Optional.map.
     */
    private interface FriendCondition {
        boolean test(JsonNode friend);
    }

    private static void awaitFriend(final TestDaemon daemon, final long friendId, final FriendCondition condition) throws InterruptedException {
        // Waits up to 60 seconds; a friend missing from the list counts as not yet matching.
        TestDaemon.awaitTrue(Duration.ofSeconds(60), () -> friendOf(daemon, friendId).map(condition::test).orElse(false));
    }

    private static void awaitNoFriends(final TestDaemon daemon) throws InterruptedException {
        // Waits up to 30 seconds for an empty JSON array from the friend list.
        TestDaemon.awaitTrue(Duration.ofSeconds(30), () -> {
            try {
                return json(daemon.get("/api/friends")).isEmpty();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static long usedBytes(final TestDaemon daemon, final long friendId) {
        try {
            // Throws NumberFormatException if the body is not a plain number, such as an error
            // text.
            return Long.parseLong(daemon.get("/api/friends/" + friendId + "/usedBytes").body());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String log(final TestDaemon daemon) {
        try {
            // Reads the whole log file anew on every call, so repeated polls see lines written
            // since.
            return Files.readString(daemon.home.resolve(Path.of(".jaldania", "logs", "client-daemon.log")));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
