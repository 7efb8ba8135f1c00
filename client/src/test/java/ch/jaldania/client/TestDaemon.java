package ch.jaldania.client;

import ch.jaldania.stubs.server.ServerStandIn;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * A daemon started by the program's own start, ClientDaemonApplication, in a JVM of its own with its
 * own data folder, and the REST calls a local GUI makes to it (with the gui cookie from its file).
 */
final class TestDaemon implements AutoCloseable {

    /**
     * One client serves every daemon in this JVM, for both the readiness polling and the API
     * calls.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static int standInPort = -1;
    /** The friend finder's UDP port, shared by the daemons of this test JVM only. */
    private static final int FRIEND_FINDER_PORT = 40000 + (int) (ProcessHandle.current().pid() % 20000);

    /**
     * The daemon runs with this folder as user.home, so its cookie file and the daemon.out log
     * both live under it.
     */
    final Path home;
    /**
     * The daemon's REST port, passed to it as client-port and used by uri.
     */
    final int port;
    private final Process process;

    private TestDaemon(final Path home, final int port, final Process process) {
        this.home = home;
        this.port = port;
        this.process = process;
    }

    /** The server stand-in of this test JVM, started once. */
    static synchronized int standIn() throws IOException {
        if (standInPort < 0) {
            standInPort = freePort();
            ServerStandIn.main(new String[]{"port=" + standInPort});
        }
        return standInPort;
    }

    /**
     * Binding port 0 lets the OS pick a free port; the socket is closed again, so only the number
     * is kept.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts a daemon against the stand-in, with a fresh data folder, and waits until it answers. */
    static TestDaemon start(final String name, final String... settings) throws Exception {
        // The name becomes part of the temp folder's prefix, which tells the folders of several
        // daemons apart.
        final Path home = Files.createTempDirectory("daemon-" + name);
        return start(home, settings);
    }

    /**
     * Taking an existing folder lets a daemon be started again on the data an earlier one left
     * behind.
     */
    static TestDaemon start(final Path home, final String... settings) throws Exception {
        final int port = freePort();
        // The local GUI and the daemon share the gui cookie's file; whichever needs it first makes it.
        final Path cookieFile = home.resolve(".jaldania/gui-auth-cookie");
        // The cookie is written only when the file is absent, so a restart on the same folder
        // keeps the cookie already there.
        if (Files.notExists(cookieFile)) {
            Files.createDirectories(cookieFile.getParent());
            Files.writeString(cookieFile, UUID.randomUUID().toString());
        }
        // The surefire.test.class.path property is used when set, otherwise this JVM's class path,
        // so the child JVM can load the daemon and test classes.
        final String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // client-client-port gets FRIEND_FINDER_PORT, which lies between 40000 and 59999 because
        // pid % 20000 is 0..19999; for example, pid 123456 gives 40000 + 3456 = 43456.
        final List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home, "-cp", classPath, ClientDaemonApplication.class.getName(),
                "client-port=" + port, "server-url=http://localhost:" + standIn(), "downloadUpdates=false",
                "client-client-port=" + FRIEND_FINDER_PORT));
        // The caller's settings are appended after the fixed arguments.
        command.addAll(List.of(settings));
        // Stdout and stderr are merged into home/daemon.out, so a daemon that fails to start
        // leaves its output there.
        final Process process = new ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectOutput(home.resolve("daemon.out").toFile())
                .start();
        final TestDaemon daemon = new TestDaemon(home, port, process);
        // The ping is sent without a cookie and is retried every 250 ms for up to 60 s; a refused
        // connection while the daemon boots counts as not answering.
        awaitTrue(Duration.ofSeconds(60), () -> daemon.answers("/api/ping"));
        return daemon;
    }

    /**
     * Returns true only for status 200; an I/O failure arrives here as UncheckedIOException and
     * gives false, but an interrupt still propagates as IllegalStateException.
     */
    private boolean answers(final String path) {
        try {
            return send(HttpRequest.newBuilder(uri(path)).GET(), null).statusCode() == 200;
        } catch (UncheckedIOException e) {
            return false;
        }
    }

    URI uri(final String path) {
        return URI.create("http://localhost:" + port + path);
    }

    String guiCookie() throws IOException {
        // The file is read again on every call and stripped, so a trailing newline is not sent as
        // part of the cookie.
        return Files.readString(home.resolve(".jaldania/gui-auth-cookie")).strip();
    }

    HttpResponse<String> get(final String path) throws IOException {
        return send(HttpRequest.newBuilder(uri(path)).GET(), guiCookie());
    }

    HttpResponse<String> post(final String path, final String json) throws IOException {
        return send(HttpRequest.newBuilder(uri(path)).POST(HttpRequest.BodyPublishers.ofString(json)), guiCookie());
    }

    HttpResponse<String> put(final String path, final String json) throws IOException {
        return send(HttpRequest.newBuilder(uri(path)).PUT(HttpRequest.BodyPublishers.ofString(json)), guiCookie());
    }

    /** Sends the request as JSON, with the cookie crow-gui-auth unless it is null. */
    static HttpResponse<String> send(final HttpRequest.Builder request, final String guiCookie) {
        // The builder is changed in place: every request gets a JSON content type and a 90 s
        // timeout.
        request.header("Content-Type", "application/json").timeout(Duration.ofSeconds(90));
        if (guiCookie != null) {
            request.header("Cookie", "crow-gui-auth=" + guiCookie);
        }
        try {
            return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so the caller's thread still shows
            // the interrupt.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** Signs up (or logs in) the given mail with the password "pw-" + mail. */
    void signup(final String mail) throws IOException {
        // The mail goes into the JSON unescaped, so it must not contain a quote or a backslash;
        // the daemon is expected to answer 204.
        final HttpResponse<String> response = post("/api/signup", "{\"username\":\"" + mail + "\",\"password\":\"pw-" + mail + "\",\"autologin\":false}");
        if (response.statusCode() != 204) {
            throw new IllegalStateException("signup of " + mail + " gave " + response.statusCode() + " " + response.body());
        }
    }

    /** Starts a daemon and signs up the given mail, unchecked so it can run in a CompletableFuture. */
    static TestDaemon startSignedUp(final String name, final String mail, final String... settings) {
        // Checked exceptions from start and signup are wrapped in IllegalStateException, so the
        // method fits a Supplier.
        try {
            final TestDaemon daemon = start(name, settings);
            daemon.signup(mail);
            return daemon;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The condition is checked before any sleep, so one that is already true returns at once.
     * After the deadline it is checked once more before the AssertionError, and a 60 s timeout
     * allows about 240 polls.
     */
    static void awaitTrue(final Duration timeout, final BooleanSupplier condition) throws InterruptedException {
        final long end = System.nanoTime() + timeout.toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("condition not met within " + timeout);
            }
            Thread.sleep(250);
        }
    }

    boolean isAlive() {
        return process.isAlive();
    }

    @Override
    public void close() throws InterruptedException {
        // The code waits for the process to end, so its files are no longer in use when the test
        // goes on.
        process.destroy();
        process.waitFor();
    }
}
