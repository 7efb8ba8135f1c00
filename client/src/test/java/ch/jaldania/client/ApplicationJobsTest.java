package ch.jaldania.client;

import ch.jaldania.stubs.server.ServerStandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs of ApplicationController and the services that start by themselves: events, the
 * configuration, feedback, the checks, the storage availability check, the updater and shutdown.
 * The daemon talks to a stand-in of its own through a proxy that notes every call; the stand-in
 * serves a newer version for the updater, which the proxy holds back until the user is logged in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ApplicationJobsTest {

    private static final String MAIL = "mia@application.test";
    private static final String FRIEND = "finn@application.test";
    private static final String UPDATER = "updater bytes";

    private static RecordingProxy server;
    private static TestDaemon daemon;
    private static TestDaemon friend;
    private static long friendId;

    @BeforeAll
    static void startDaemons() throws Exception {
        Path updates = Files.createTempDirectory("updates");
        int standInPort = TestDaemon.freePort();
        String files = "http://localhost:" + standInPort + "/updates/";
        String links = "{\"linux\":\"%1$s\",\"mac\":\"%1$s\",\"macAarch64\":\"%1$s\",\"windows\":\"%1$s\"}";
        Files.writeString(updates.resolve("current-version.json"), "{\"version\":\"99.0.0\",\"updater\":"
                + links.formatted(files + "updater") + ",\"updaterSignatures\":" + links.formatted(files + "updater.sig") + "}");
        Files.writeString(updates.resolve("updater"), UPDATER);
        Files.writeString(updates.resolve("updater.sig"), "signature");
        ServerStandIn.main(new String[]{"port=" + standInPort, "updates-dir=" + updates});
        System.clearProperty("updates-dir");
        server = new RecordingProxy(standInPort);

        String serverUrl = "server-url=" + server.url();
        CompletableFuture<TestDaemon> friendStart = CompletableFuture.supplyAsync(() -> start("application-friend", serverUrl));
        daemon = TestDaemon.start("application", serverUrl, "downloadUpdates=true",
                "update-info-url=" + server.url() + "/updates/current-version.json");
        assertEquals(204, daemon.post("/api/signup", "{\"username\":\"" + MAIL + "\",\"password\":\"pw\",\"autologin\":true}").statusCode());
        server.updatesOpen.countDown();

        friend = friendStart.join();
        friend.signup(FRIEND);
        assertEquals(201, daemon.put("/api/friends", "{\"mail\":\"" + FRIEND + "\"}").statusCode());
        assertEquals(201, friend.put("/api/friends", "{\"mail\":\"" + MAIL + "\"}").statusCode());
        String friends = daemon.get("/api/friends").body();
        assertTrue(friends.contains("\"type\":\"confirmed\""), friends);
        friendId = Long.parseLong(friends.replaceFirst("^\\[\\{\"id\":(\\d+),.*", "$1"));
        assertEquals(204, friend.post("/api/logout", "").statusCode());
    }

    @AfterAll
    static void stop() throws InterruptedException, IOException {
        if (daemon != null) {
            daemon.close();
        }
        if (friend != null) {
            friend.close();
        }
        if (server != null) {
            server.socket.close();
        }
    }

    @Test
    @Order(1)
    void aNewerVersionIsDownloadedWithItsSignatureAndShowsAsAnEvent() throws Exception {
        awaitBody("/api/events", body -> body.contains("\"text\":\"An update was downloaded\""));
        String events = daemon.get("/api/events").body();
        assertTrue(events.contains("{\"message\":\"Friend added\""), events);
        assertEquals(UPDATER, Files.readString(daemon.home.resolve(".jaldania/update/update.jar")));
        assertEquals("signature", Files.readString(daemon.home.resolve(".jaldania/update/update.jar.sig")));
        // Then it starts the updater program, which this repository does not have.
        TestDaemon.awaitTrue(Duration.ofSeconds(30), () -> log().contains("Launching updaterPhaseI"));
    }

    @Test
    @Order(2)
    void configurationIsReadAndStoredAndTheServerIsTold() throws Exception {
        String config = daemon.get("/api/config").body();
        assertTrue(config.contains("\"user\":{\"username\":\"" + MAIL + "\"}"), config);
        assertTrue(config.contains("\"backupPath\":\"" + daemon.home.resolve(".jaldania") + "\""), config);
        assertEquals("1.0.0", daemon.get("/api/config/appVersion").body());
        assertEquals("true", daemon.get("/api/config/everLoggedIn").body());

        assertEquals("{\"code\":\"en\"}", daemon.get("/api/config/language").body());
        assertEquals(204, daemon.post("/api/config/language", "{\"code\":\"de\"}").statusCode());
        assertEquals("{\"code\":\"de\"}", daemon.get("/api/config/language").body());
        assertTrue(server.called("/UserServerInterface/setLanguage", "\"GERMAN\"]"));

        assertEquals(204, daemon.post("/api/config/letterbox", "{\"level\":\"NEVER\"}").statusCode());
        assertEquals("{\"level\":\"NEVER\"}", daemon.get("/api/config/letterbox").body());
        assertTrue(server.called("/UserServerInterface/setLetterboxPreference", "{\"level\":\"NEVER\"}]"));
        // The connections to the friend's letterbox are made anew.
        TestDaemon.awaitTrue(Duration.ofSeconds(30), () -> server.calls.stream().skip(server.indexOf("/UserServerInterface/setLetterboxPreference"))
                .anyMatch(call -> call.startsWith("POST /FriendshipServerInterface/getLetterboxPostUrl2 [" + friendId + ",")));

        assertEquals(204, daemon.get("/api/gui/config").statusCode());
        assertEquals(400, daemon.post("/api/gui/config", " ").statusCode());
        assertEquals(204, daemon.post("/api/gui/config", "{\"theme\":\"dark\"}").statusCode());
        assertEquals("{\"theme\":\"dark\"}", daemon.get("/api/gui/config").body());

        Path unit = daemon.home.resolve(".config/systemd/user/jaldania.service");
        Path link = daemon.home.resolve(".config/systemd/user/default.target.wants/jaldania.service");
        assertEquals("true", daemon.get("/api/config/autostart/isImplemented").body());
        assertTrue(Files.isSymbolicLink(link), "autostart is on by default once a user is stored");
        assertEquals(204, daemon.post("/api/config/autostart/false", "").statusCode());
        assertFalse(Files.exists(unit) || Files.exists(link, LinkOption.NOFOLLOW_LINKS));
        assertEquals(204, daemon.post("/api/config/autostart/true", "").statusCode());
        assertTrue(Files.readString(unit).contains("ExecStart=" + Path.of(System.getProperty("java.home"), "bin", "java")));
        assertEquals(unit, Files.readSymbolicLink(link));

        assertEquals(204, daemon.post("/api/config/darkMode/true", "").statusCode());
        assertTrue(daemon.get("/api/config").body().contains("\"darkMode\":true"));
    }

    @Test
    @Order(3)
    void theBackupFolderMovesWithTheFriendsStorageAndIsWatched() throws Exception {
        // The friend's storage, made by its first use, with something the friend stored.
        assertEquals("0", daemon.get("/api/friends/" + friendId + "/usedBytes").body());
        Path oldFolder = findFriendFolder(daemon.home.resolve(".jaldania"), "data-from-" + friendId + "-backed-up-at-");
        Files.writeString(oldFolder.resolve("m_kept"), "kept");
        Path target = Files.createTempDirectory("backups");

        assertEquals(400, daemon.post("/api/config/backupPath", target.resolve("missing").toString()).statusCode());
        assertEquals(400, daemon.post("/api/config/backupPath", oldFolder.resolve("m_kept").toString()).statusCode());
        assertEquals(204, daemon.post("/api/config/backupPath", target.toString()).statusCode());
        assertFalse(Files.exists(oldFolder));
        assertEquals("kept", Files.readString(target.resolve(oldFolder.getFileName()).resolve("m_kept")));
        assertEquals("{\"available\":true,\"backupPath\":\"" + target + "\"}", daemon.get("/api/storageStatus").body());

        // The check runs every 15 s and tells of each change.
        Path aside = target.resolveSibling(target.getFileName() + "-aside");
        Files.move(target, aside);
        awaitBody("/api/storageStatus", body -> body.contains("\"available\":false"));
        assertEquals(503, daemon.get("/client-client/ping").statusCode());
        assertTrue(log().contains("Der Speicherort " + target + " ist nicht verf"));
        Files.move(aside, target);
        awaitBody("/api/storageStatus", body -> body.contains("\"available\":true"));
        TestDaemon.awaitTrue(Duration.ofSeconds(10), () -> log().contains("Der Speicherort " + target + " ist verf"));
        assertEquals(200, daemon.get("/client-client/ping").statusCode());
    }

    @Test
    @Order(4)
    void feedbackCarriesWhatItsFlagsAskFor() throws Exception {
        assertEquals(204, daemon.put("/api/feedback", "{\"text\":\"one\",\"benutzernameAuswerten\":true}").statusCode());
        String first = server.lastCall("/ApplicationServiceInterface/addFeedback");
        assertTrue(first.contains("\\\"benutzername\\\":\\\"" + MAIL + "\\\""), first);
        assertFalse(first.contains("\\\"speicher\\\"") || first.contains("\\\"log\\\""), first);

        assertEquals(204, daemon.put("/api/feedback", "{\"text\":\"two\",\"speicherAuswerten\":true,\"benutzernameAuswerten\":false,"
                + "\"logAuswerten\":true,\"konfigurationAuswerten\":true}").statusCode());
        String second = server.lastCall("/ApplicationServiceInterface/addFeedback");
        assertTrue(second.contains("\\\"speicher\\\":{") && second.contains("\\\"log\\\":\\\"") && second.contains("\\\"konfiguration\\\":[]"), second);
        assertFalse(second.contains("\\\"benutzername\\\""), second);
    }

    @Test
    @Order(5)
    void checksLogAndNotificationsAnswer() throws Exception {
        assertEquals("true", daemon.get("/api/connectionPossible").body());
        assertEquals(204, daemon.get("/api/log?text=" + URLEncoder.encode("from\nthe\tgui\u0001", StandardCharsets.UTF_8)).statusCode());
        assertTrue(log().contains("ApplicationController - from the gui\n"));
        assertEquals(204, daemon.get("/api/show/updatedNotification").statusCode());
        assertTrue(log().contains("JaldaNia wurde auf Version 1.0.0 aktualisiert"));

        assertEquals("A user is logged in", daemon.post("/api/shutdown/ifNotLoggedIn", "\"test\"").body());
        assertEquals("[\"pong\"]", daemon.get("/api/ping").body());
    }

    @Test
    @Order(6)
    void theSettingsSurviveARestartAndAGracefulShutdownEndsTheProcess() throws Exception {
        daemon.close();
        daemon = TestDaemon.start(daemon.home, "server-url=" + server.url());
        assertTrue(daemon.get("/api/user").body().contains(MAIL), "logged in by autologin");
        String config = daemon.get("/api/config").body();
        for (String value : List.of("\"language\":\"de\"", "\"darkMode\":true", "\"userWantsAutostart\":true", "\"gui\":\"{\\\"theme\\\":\\\"dark\\\"}\"", "\"username\":\"" + MAIL + "\"")) {
            assertTrue(config.contains(value), value + " in " + config);
        }
        assertEquals("{\"level\":\"NEVER\"}", daemon.get("/api/config/letterbox").body());

        assertShutsDown(daemon, "/api/gracefulShutdown");
    }

    @Test
    @Order(7)
    void withoutTheServerNothingConnectsAndWithoutAUserItShutsDownWhenAsked() throws Exception {
        assertEquals(401, friend.get("/api/events").statusCode());
        assertEquals(401, friend.get("/api/config").statusCode());
        server.socket.close();
        assertEquals("false", friend.get("/api/connectionPossible").body());
        assertShutsDown(friend, "/api/shutdown/ifNotLoggedIn");
    }

    /**
     * A GET /api/shutdown waiting before the request answers true once the shutdown begins.
     */
    private static void assertShutsDown(final TestDaemon which, final String path) throws Exception {
        CompletableFuture<String> waiting = CompletableFuture.supplyAsync(() -> {
            try {
                return which.get("/api/shutdown").body();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        Thread.sleep(500);
        assertEquals(204, which.post(path, "\"test ends\"").statusCode());
        assertEquals("true", waiting.get(30, TimeUnit.SECONDS));
        TestDaemon.awaitTrue(Duration.ofSeconds(30), () -> !which.isAlive());
    }

    private static Path findFriendFolder(final Path folder, final String prefix) throws IOException {
        try (var files = Files.list(folder)) {
            return files.filter(file -> file.getFileName().toString().startsWith(prefix)).findFirst().orElseThrow();
        }
    }

    private static void awaitBody(final String path, final Predicate<String> condition) throws InterruptedException {
        TestDaemon.awaitTrue(Duration.ofSeconds(90), () -> {
            try {
                return condition.test(daemon.get(path).body());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    private static String log() {
        try {
            return Files.readString(daemon.home.resolve(".jaldania/logs/client-daemon.log"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static TestDaemon start(final String name, final String... settings) {
        try {
            return TestDaemon.start(name, settings);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Passes every request on to the stand-in and notes it as "METHOD path body". Requests under
     * /updates/ wait until updatesOpen is counted down. Plain HTTP/1.1, one request per connection.
     */
    private static final class RecordingProxy {
        final ServerSocket socket;
        final List<String> calls = new CopyOnWriteArrayList<>();
        final CountDownLatch updatesOpen = new CountDownLatch(1);
        private final int standInPort;
        private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

        RecordingProxy(final int standInPort) throws IOException {
            this.standInPort = standInPort;
            socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread.ofVirtual().start(() -> {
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

        private void serve(final Socket connection) {
            try (connection) {
                InputStream in = new BufferedInputStream(connection.getInputStream());
                String[] requestLine = readLine(in).split(" ");
                HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + standInPort + requestLine[1]));
                int length = 0;
                for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                    String name = header.substring(0, header.indexOf(':')).strip();
                    String value = header.substring(header.indexOf(':') + 1).strip();
                    if (name.equalsIgnoreCase("Content-Length")) {
                        length = Integer.parseInt(value);
                    } else if (name.equalsIgnoreCase("Content-Type")) {
                        request.header(name, value);
                    }
                }
                byte[] body = in.readNBytes(length);
                if (requestLine[1].startsWith("/updates/")) {
                    updatesOpen.await(3, TimeUnit.MINUTES);
                }
                calls.add(requestLine[0] + " " + requestLine[1] + " " + new String(body, StandardCharsets.UTF_8));
                HttpResponse<byte[]> response = client.send(request.method(requestLine[0], HttpRequest.BodyPublishers.ofByteArray(body)).build(),
                        HttpResponse.BodyHandlers.ofByteArray());
                StringBuilder head = new StringBuilder("HTTP/1.1 " + response.statusCode() + " -\r\nConnection: close\r\n");
                response.headers().firstValue("Content-Type").ifPresent(type -> head.append("Content-Type: ").append(type).append("\r\n"));
                if (response.statusCode() != 204) {
                    head.append("Content-Length: ").append(response.body().length).append("\r\n");
                }
                OutputStream out = connection.getOutputStream();
                out.write(head.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
                out.write(response.body());
            } catch (IOException e) {
                // the daemon gave up waiting
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        private static String readLine(final InputStream in) throws IOException {
            StringBuilder line = new StringBuilder();
            for (int c = in.read(); c != '\n'; c = in.read()) {
                if (c < 0) {
                    throw new IOException("connection closed");
                }
                line.append((char) c);
            }
            return line.toString().strip();
        }

        String url() {
            return "http://localhost:" + socket.getLocalPort();
        }

        boolean called(final String path, final String bodyEnd) {
            return calls.stream().anyMatch(call -> call.startsWith("POST " + path + " ") && call.endsWith(bodyEnd));
        }

        int indexOf(final String path) {
            return calls.stream().map(call -> call.startsWith("POST " + path + " ")).toList().lastIndexOf(true);
        }

        String lastCall(final String path) {
            return calls.get(indexOf(path));
        }
    }
}
