/*
 * Runs two TestDaemon instances and drives them over HTTP through the whole life of one account.
 * The tests run in @Order sequence and share the static daemons, so each one depends on what the
 * earlier ones left behind: test 1 signs up, test 2 logs in again with autologin, test 3 uses the
 * second daemon as another computer and signs up a second account there, test 4 restarts both, and
 * test 5 deletes the first account. Timing checks in test 2 add about 15 s of waiting.
 */
package ch.jaldania.client;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs of UserController, end to end: sign-up, login with its rate limit, the session checks,
 * logout, autologin at start and deleting the account. One daemon of the user and one of a friend,
 * used in order; the autologin test restarts both on their folders.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AccountJobsTest {

    private static final String MAIL = "anna@account.test";
    private static final String PASSWORD = "pw-" + MAIL;
    private static final String FRIEND = "fred@account.test";

    /**
     * Static so all ordered tests share the same daemons. Test 4 replaces both with restarted
     * ones.
     */
    private static TestDaemon daemon;
    private static TestDaemon friend;

    @BeforeAll
    static void startDaemons() throws Exception {
        // The second daemon starts on another thread while the first starts here, so both come up
        // in parallel. The start helper turns checked exceptions into unchecked ones because a
        // Supplier may not throw them.
        CompletableFuture<TestDaemon> friendStart = CompletableFuture.supplyAsync(() -> start("account-friend"));
        daemon = TestDaemon.start("account");
        friend = friendStart.join();
    }

    @AfterAll
    static void stopDaemons() throws InterruptedException {
        // Each field can still be null if startDaemons failed before assigning it.
        if (daemon != null) {
            daemon.close();
        }
        if (friend != null) {
            friend.close();
        }
    }

    @Test
    @Order(1)
    void signupGivesASessionThatTheChecksSeeUntilLogout() throws Exception {
        // Signup alone answers 204 and sets the browser cookie, so the account is logged in
        // without a separate login.
        HttpResponse<String> signup = daemon.post("/api/signup", loginJson(MAIL, PASSWORD, false));
        assertEquals(204, signup.statusCode());
        String browserCookie = browserCookie(signup);
        // Signup writes the ciphering data file, named after the mail address, under .jaldania in
        // the daemon's home.
        assertTrue(Files.size(daemon.home.resolve(".jaldania/ciphering-data-" + MAIL + ".bin")) > 0);

        // A second signup with the same mail address is refused with 403, even with a different
        // password.
        HttpResponse<String> again = daemon.post("/api/signup", loginJson(MAIL, "other", false));
        assertEquals(403, again.statusCode());
        assertEquals("Ein Account mit dieser Mailadresse existiert bereits", again.body());

        HttpResponse<String> byGui = daemon.get("/api/authenticated");
        assertEquals("true", byGui.body());
        // The check through daemon.get answers true and sets the same cookie again.
        assertEquals(browserCookie, browserCookie(byGui));
        assertEquals("true", withCookie(daemon, "GET", "/api/authenticated", null, browserCookie).body());
        // A cookie with a wrong value answers false and causes no new Set-Cookie header.
        HttpResponse<String> byWrongCookie = withCookie(daemon, "GET", "/api/authenticated", null, "crow-browser-auth=wrong");
        assertEquals("false", byWrongCookie.body());
        assertTrue(byWrongCookie.headers().firstValue("Set-Cookie").isEmpty());
        assertEquals("false", withCookie(daemon, "GET", "/api/authenticated", null, null).body());

        // Right after signup, these calls answer over loopback even without any cookie.
        assertTrue(withCookie(daemon, "GET", "/api/user", null, null).body().contains("\"mail\":\"" + MAIL + "\""));
        assertEquals("true", withCookie(daemon, "GET", "/api/localAccess", null, null).body());
        // A request that names another host is not local, even on the loopback interface.
        assertTrue(rawRequest(daemon, "GET /api/localAccess", "").endsWith("false"));
        // A login sent with the foreign Host header is refused with 403.
        assertTrue(rawRequest(daemon, "POST /api/login", loginJson(MAIL, PASSWORD, false)).startsWith("HTTP/1.1 403"));

        // A wrong password for re-authentication gives 401, and the right one gives 204 with the
        // unchanged cookie.
        assertEquals(401, withCookie(daemon, "POST", "/api/reAuthenticate", "{\"password\":\"wrong\"}", null).statusCode());
        HttpResponse<String> reAuthenticated = withCookie(daemon, "POST", "/api/reAuthenticate", "{\"password\":\"" + PASSWORD + "\"}", null);
        assertEquals(204, reAuthenticated.statusCode());
        assertEquals(browserCookie, browserCookie(reAuthenticated));

        // Once logged in, a local call needs a cookie.
        assertEquals(401, withCookie(daemon, "POST", "/api/logout", "", null).statusCode());
        assertEquals(204, withCookie(daemon, "POST", "/api/logout", "", browserCookie).statusCode());
        // After logout even the daemon's own requests get 401, so the session is really gone.
        assertEquals(401, daemon.get("/api/user").statusCode());
        assertEquals(401, daemon.get("/api/authenticated").statusCode());
        assertEquals(401, daemon.post("/api/reAuthenticate", "{\"password\":\"" + PASSWORD + "\"}").statusCode());
    }

    @Test
    @Order(2)
    void wrongPasswordsAreDelayedMoreAndMoreUntilALoginSucceeds() throws Exception {
        // The first five wrong attempts are not timed; they only need the same 403 and message
        // each time.
        for (int attempt = 1; attempt <= 5; attempt++) {
            HttpResponse<String> wrong = daemon.post("/api/login", loginJson(MAIL, "wrong", false));
            assertEquals(403, wrong.statusCode());
            assertEquals("Benutzername oder Passwort ist nicht gültig", wrong.body());
        }
        // From the sixth attempt on each waits twice as long: 1 s, 2 s, 4 s, then 8 s for the right one.
        for (long delay : new long[]{1000, 2000, 4000}) {
            // Each measured time is a lower bound only, as the server may take longer.
            assertTrue(timedLogin("wrong") >= delay);
        }
        long start = System.nanoTime();
        // The right password also waits, so the delay is applied before the password is checked.
        // Autologin true is used here so that config.json stores the user.
        HttpResponse<String> login = daemon.post("/api/login", loginJson(MAIL, PASSWORD, true));
        assertTrue(Duration.ofNanos(System.nanoTime() - start).toMillis() >= 8000);
        assertEquals(204, login.statusCode());
        assertNotNull(browserCookie(login));
        assertTrue(Files.readString(daemon.home.resolve(".jaldania/config.json")).contains("\"username\":\"" + MAIL + "\""));

        // The success cleared the count: the next wrong password is not held back 8 s or more.
        assertTrue(timedLogin("wrong") < 8000);
        // The session from this login is still valid after the later failed attempt.
        assertTrue(daemon.get("/api/user").body().contains(MAIL));
    }

    @Test
    @Order(3)
    void loginOnAnotherComputerFetchesTheCipheringDataFromTheServer() throws Exception {
        // This is the second daemon's home, which has never seen the first account, so its
        // ciphering file must be missing before the login.
        Path cipheringData = friend.home.resolve(".jaldania/ciphering-data-" + MAIL + ".bin");
        assertFalse(Files.exists(cipheringData));
        assertEquals(204, friend.post("/api/login", loginJson(MAIL, PASSWORD, false)).statusCode());
        assertTrue(Files.size(cipheringData) > 0);
        // Logs out again so that the second daemon is free for its own account.
        assertEquals(204, friend.post("/api/logout", "").statusCode());

        // Autologin true stores this account in the second daemon's config, which test 4 relies on
        // when that daemon restarts without settings.
        assertEquals(204, friend.post("/api/signup", loginJson(FRIEND, "pw-" + FRIEND, true)).statusCode());
    }

    @Test
    @Order(4)
    void autologinAtStartUsesTheSettingsOrElseTheStoredUser() throws Exception {
        // Both daemons are closed before either restarts, and the first daemon's home is kept for
        // the restart.
        daemon.close();
        friend.close();
        Path home = daemon.home;
        // The second daemon restarts on its old folder with no settings, so only its stored
        // autologin user can log it in.
        CompletableFuture<TestDaemon> friendStart = CompletableFuture.supplyAsync(() -> start(friend.home));
        // The first daemon restarts with username and password given as settings, which take
        // precedence over its stored user.
        daemon = TestDaemon.start(home, "username=" + MAIL, "password=" + PASSWORD);
        friend = friendStart.join();

        assertTrue(withCookie(friend, "GET", "/api/user", null, null).body().contains(FRIEND));
        assertTrue(withCookie(daemon, "GET", "/api/user", null, null).body().contains(MAIL));
        // A login from the settings clears the stored autologin user.
        assertTrue(Files.readString(home.resolve(".jaldania/config.json")).contains("\"user\":null"));
    }

    @Test
    @Order(5)
    void deletingTheAccountRemovesItsFriendshipsAndLogsOut() throws Exception {
        // Each side adds the other, and only after both PUTs does the second daemon list the
        // friendship as confirmed.
        assertEquals(201, daemon.put("/api/friends", "{\"mail\":\"" + FRIEND + "\"}").statusCode());
        assertEquals(201, friend.put("/api/friends", "{\"mail\":\"" + MAIL + "\"}").statusCode());
        assertTrue(friend.get("/api/friends").body().contains("\"type\":\"confirmed\""));

        // A wrong password gives 401 and must delete nothing; the following call still succeeds.
        assertEquals(401, daemon.post("/api/deleteAccount", "{\"password\":\"wrong\"}").statusCode());
        assertEquals(204, daemon.post("/api/deleteAccount", "{\"password\":\"" + PASSWORD + "\"}").statusCode());

        assertEquals(401, daemon.get("/api/user").statusCode());
        // The deletion reaches the other daemon too, whose friend list is now empty.
        assertEquals("[]", friend.get("/api/friends").body());
        // Logging in with the deleted account now fails with 403.
        assertEquals(403, daemon.post("/api/login", loginJson(MAIL, PASSWORD, false)).statusCode());
    }

    private static TestDaemon start(final Object nameOrHome) {
        try {
            // Any argument that is not a Path is cast to String. Every exception, a
            // ClassCastException included, is wrapped unchecked.
            return nameOrHome instanceof Path home ? TestDaemon.start(home) : TestDaemon.start((String) nameOrHome);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static long timedLogin(final String password) throws IOException {
        // nanoTime is used because it is monotonic, so a change of the wall clock cannot distort
        // the measured delay.
        long start = System.nanoTime();
        assertEquals(403, daemon.post("/api/login", loginJson(MAIL, password, false)).statusCode());
        return Duration.ofNanos(System.nanoTime() - start).toMillis();
    }

    /**
     * Sends the request with the Host header backup.example, which HttpClient does not allow, and
     * returns the status line and the body.
     */
    private static String rawRequest(final TestDaemon to, final String requestLine, final String json) throws IOException {
        // Connects to the loopback address on the daemon's port, so the request is local in
        // network terms and differs only in its Host header.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), to.port)) {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            // Content-Length counts the UTF-8 bytes of the body, not its characters.
            socket.getOutputStream().write((requestLine + " HTTP/1.1\r\nHost: backup.example\r\nContent-Type: application/json\r\n"
                    + "Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            socket.getOutputStream().write(body);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String status = readLine(in);
            int length = 0;
            // Headers end at the first empty line. A missing Content-Length leaves the length at
            // 0, and the body is then read as empty.
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                if (header.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(header.substring(header.indexOf(':') + 1).strip());
                }
            }
            // Exactly Content-Length bytes are read instead of reading to end of stream, so an
            // open keep-alive connection cannot block the read. For example, the result looks like
            // "HTTP/1.1 200 OK false".
            return status + " " + new String(in.readNBytes(length), StandardCharsets.UTF_8);
        }
    }

    private static String readLine(final InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        // Reads byte by byte up to LF or end of stream, turning each byte into one char, which is
        // enough for the ASCII status and header lines. strip then removes the CR.
        for (int c = in.read(); c != '\n' && c >= 0; c = in.read()) {
            line.append((char) c);
        }
        return line.toString().strip();
    }

    private static String loginJson(final String mail, final String password, final boolean autologin) {
        // Values are inserted without escaping, so they must not contain quotes or backslashes.
        return "{\"username\":\"" + mail + "\",\"password\":\"" + password + "\",\"autologin\":" + autologin + "}";
    }

    /**
     * Sends the request with the given cookie ("name=value") instead of the gui cookie, or none.
     */
    private static HttpResponse<String> withCookie(final TestDaemon to, final String method, final String path, final String json, final String cookie) {
        HttpRequest.Builder request = HttpRequest.newBuilder(to.uri(path))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        if (cookie != null) {
            request.header("Cookie", cookie);
        }
        return TestDaemon.send(request, null);
    }

    /**
     * The crow-browser-auth cookie the response sets, as "name=value".
     */
    private static String browserCookie(final HttpResponse<?> response) {
        // The test fails at this point when the response sets no cookie.
        String header = response.headers().firstValue("Set-Cookie").orElseThrow();
        assertTrue(header.startsWith("crow-browser-auth="), header);
        // Cuts at the first ';' to drop the attributes, so "name=v; Path=/" becomes "name=v". The
        // header must have at least one attribute.
        return header.substring(0, header.indexOf(';'));
    }
}
