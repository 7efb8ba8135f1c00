package ch.jaldania.client;

import ch.jaldania.common.clients.db.entities.EncryptedCipheringData;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Backup and restore jobs between two confirmed friends, each a daemon in a JVM of its own: A backs up a
 * folder to B and restores it from B. The methods run in order, since each job needs the one before.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BackupRestoreJobsTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String A_MAIL = "a@backup.test";
    private static final String B_MAIL = "b@backup.test";
    private static final Duration WAIT = Duration.ofSeconds(90);

    private static TestDaemon a;
    private static TestDaemon b;
    private static long aId;
    private static long bId;
    private static Path source;
    private static String configurationId;
    private static Set<Path> beforeScheduled;

    @BeforeAll
    static void twoConfirmedFriendsAndAFolder() throws Exception {
        final CompletableFuture<TestDaemon> startingB = CompletableFuture.supplyAsync(() -> {
            try {
                return TestDaemon.start("backup-b");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        a = TestDaemon.start("backup-a");
        b = startingB.join();
        a.signup(A_MAIL);
        b.signup(B_MAIL);
        aId = json(a.get("/api/user")).get("id").asLong();
        bId = json(b.get("/api/user")).get("id").asLong();
        // B confirms while A's daemon is off, as when A's computer is: when A comes back, B already holds A's
        // public key. (Were A online, its first request to B could come before B has stored the key and be
        // dropped, which a cache restore asks again only after an hour.)
        assertEquals(201, a.put("/api/friends", "{\"mail\":\"" + B_MAIL + "\"}").statusCode());
        final Path aHome = a.home;
        a = restart(() -> {
            assertEquals(201, b.put("/api/friends", "{\"mail\":\"" + A_MAIL + "\"}").statusCode());
            TestDaemon.awaitTrue(WAIT, () -> body(b, "/api/friends").contains("\"type\":\"confirmed\""));
            return TestDaemon.start(aHome);
        });
        TestDaemon.awaitTrue(WAIT, () -> body(a, "/api/friends").contains("\"kind\":\"direct\""));

        source = Files.createTempDirectory("backup-source");
        final Random random = new Random(7);
        final byte[] big = new byte[1_500_000];
        random.nextBytes(big);
        Files.write(source.resolve("big.bin"), big);
        Files.writeString(source.resolve("a.txt"), "first content of a");
        Files.createDirectories(source.resolve("sub/deeper"));
        Files.writeString(source.resolve("sub/b.txt"), "content of b");
        final byte[] small = new byte[5000];
        random.nextBytes(small);
        Files.write(source.resolve("sub/deeper/c.bin"), small);
        Files.createSymbolicLink(source.resolve("link"), Path.of("sub/b.txt"));
    }

    @AfterAll
    static void stopDaemons() throws InterruptedException {
        if (a != null) {
            a.close();
        }
        if (b != null) {
            b.close();
        }
    }

    @Test
    @Order(1)
    void addBackupSendsItsConfigurationToTheFriend() throws Exception {
        assertEquals(400, a.put("/api/backups", "{\"directory\":\"" + source + "\",\"friend\":0}").statusCode());

        final HttpResponse<String> added = a.put("/api/backups", "{\"directory\":\"" + source + "\",\"friend\":" + bId + "}");
        assertEquals(201, added.statusCode(), added.body());
        final JsonNode configuration = json(added);
        configurationId = configuration.get("id").asText();
        assertEquals(source.toString(), configuration.get("backupRoot").asText());
        assertEquals(bId, configuration.get("friend").asLong());
        assertTrue(Files.isRegularFile(friendStorage().resolve("m_" + configurationId.substring(0, 2)).resolve(configurationId)));

        final JsonNode backups = json(a.get("/api/backups"));
        assertEquals(1, backups.size());
        assertEquals(configurationId, backups.get(0).get("id").asText());
        assertEquals(source.getFileName().toString(), backups.get(0).get("displayName").asText());
    }

    @Test
    @Order(2)
    void startBackupStoresTheEncryptedFolderAtTheFriendAndThenOnlyWhatChanged() throws Exception {
        assertEquals(400, a.post("/api/backups/not-an-id/start", "").statusCode());
        assertEquals(400, a.post("/api/backups/00000000-0000-0000-0000-000000000001/start", "").statusCode());
        final String eTag = a.get("/api/backups/whenChanged").headers().firstValue("ETag").orElseThrow();

        assertEquals(204, a.post("/api/backups/" + configurationId + "/start", "").statusCode());
        final AtomicBoolean sawProgress = new AtomicBoolean();
        awaitRun(configurationId, 0, event -> event.path("backupConfiguration").asText().equals(configurationId)
                && event.path("progress").path("indexed").path("totalBytes").asLong() > 0, sawProgress);
        assertTrue(sawProgress.get(), "the running backup with its progress in /api/events");
        final JsonNode history = json(a.get("/api/events")).get("passedEvents");
        assertTrue(history.findValuesAsText("message").contains("Backup successful"), history.toString());

        // Every item is stored encrypted: two blocks for the file of 1,500,000 bytes, one per other file.
        final Set<Path> stored = storedFiles();
        assertEquals(5, stored.stream().filter(path -> path.getFileName().toString().length() == 64).count());
        // The configuration, the execution and the 8 items (the scheduler may have run it once more already).
        assertEquals(9 + executions(configurationId), stored.stream().filter(path -> path.getParent().getFileName().toString().startsWith("m_")
                && !path.getFileName().toString().equals(EncryptedCipheringData.ID.toString())).count());
        final byte[] plain = Files.readAllBytes(source.resolve("big.bin"));
        for (Path block : stored) {
            assertTrue(Files.size(block) <= 1_000_000, block + " is larger than one block");
            final String content = Files.readString(block, java.nio.charset.StandardCharsets.ISO_8859_1);
            assertFalse(content.contains("content of"), block + " holds plain text");
            assertFalse(content.contains(new String(plain, 0, 64, java.nio.charset.StandardCharsets.ISO_8859_1)));
        }

        // The nodes of the run, each in its view.
        final JsonNode execution = json(a.get("/api/backups")).get(0).get("backupExecutions").get(0);
        assertEquals("BACKUP_EXECUTION", node(execution.get("id").asText()).get("type").asText());
        assertEquals(source.toString(), node(configurationId).get("backupRoot").asText());
        final JsonNode root = node(execution.get("rootFolderId").asText());
        assertEquals("FOLDER", root.get("type").asText());
        final JsonNode children = root.get("children");
        assertEquals(4, children.size());
        final Set<String> seen = new HashSet<>();
        for (JsonNode child : children) {
            final JsonNode view = node(child.asText());
            seen.add(view.get("type").asText() + " " + view.get("name").asText());
            if (view.get("name").asText().equals("big.bin")) {
                assertEquals(1_500_000, view.get("size").asLong());
            } else if (view.get("name").asText().equals("link")) {
                assertEquals("sub/b.txt", view.get("target").asText());
            }
        }
        assertEquals(Set.of("FILE big.bin", "FILE a.txt", "FOLDER sub", "SYMLINK link"), seen);
        assertEquals(400, a.get("/api/backups/not-an-id").statusCode());
        assertEquals(404, a.get("/api/backups/00000000-0000-0000-0000-000000000001").statusCode());

        // The list changed after the ETag was taken, so whenChanged answers with the new list at once.
        final HttpResponse<String> changed = whenChanged(eTag).get();
        assertNotEquals(eTag, changed.headers().firstValue("ETag").orElseThrow());
        assertTrue(changed.body().contains(execution.get("id").asText()));

        // A second run after a change sends the new file, the folder that holds it and the execution.
        final String unchangedETag = changed.headers().firstValue("ETag").orElseThrow();
        final CompletableFuture<HttpResponse<String>> waiting = whenChanged(unchangedETag);
        final int runs = executions(configurationId);
        Files.writeString(source.resolve("a.txt"), "second content of a");
        assertEquals(204, a.post("/api/backups/" + configurationId + "/start", "").statusCode());
        awaitRun(configurationId, runs, event -> false, new AtomicBoolean());
        final Set<Path> added = storedFiles();
        added.removeAll(stored);
        assertEquals(1, added.stream().filter(path -> path.getParent().getFileName().toString().startsWith("d_")).count(), added.toString());
        assertEquals(3, added.stream().filter(path -> path.getParent().getFileName().toString().startsWith("m_")).count(), added.toString());
        assertEquals(200, waiting.get().statusCode());
        assertNotEquals(unchangedETag, waiting.get().headers().firstValue("ETag").orElseThrow());
    }

    @Test
    @Order(3)
    void restoreDataGivesBackTheFilesAndFoldersByteForByte() throws Exception {
        final String root = latestRoot();
        final String restores = "/api/friends/" + bId + "/restores/data/";
        final Path target = Files.createTempDirectory("restored");
        assertEquals(400, a.post(restores + "not-an-id", "{\"target\":\"" + target + "\"}").statusCode());
        assertEquals(400, a.post(restores + root, "{\"target\":\"relative/folder\"}").statusCode());
        assertEquals(400, a.post(restores + root, "{\"target\":\"" + target + "/in\\u0000valid\"}").statusCode());

        // The file of two blocks.
        final String big = childNamed(root, "big.bin");
        assertEquals(204, a.post(restores + big, "{\"target\":\"" + target.resolve("big.bin") + "\"}").statusCode());
        final AtomicBoolean sawRestore = new AtomicBoolean();
        awaitRestored(event -> event.path("text").asText().contains("big.bin") && event.path("friend").asLong() == bId, sawRestore,
                target.resolve("big.bin"));
        assertTrue(sawRestore.get(), "the restore in /api/events");
        assertEquals(-1, Files.mismatch(source.resolve("big.bin"), target.resolve("big.bin")));

        // The folder with its files, subfolders and symlink.
        final Path folder = target.resolve("folder");
        assertEquals(204, a.post(restores + root, "{\"target\":\"" + folder + "\"}").statusCode());
        awaitRestored(event -> false, new AtomicBoolean(), folder.resolve("sub/deeper/c.bin"));
        for (String file : new String[]{"big.bin", "a.txt", "sub/b.txt", "sub/deeper/c.bin"}) {
            assertEquals(-1, Files.mismatch(source.resolve(file), folder.resolve(file)), file);
        }
        assertEquals(Path.of("sub/b.txt"), Files.readSymbolicLink(folder.resolve("link")));
        try (Stream<Path> restored = Files.walk(folder)) {
            assertEquals(8, restored.count());
        }
    }

    @Test
    @Order(4)
    void datablockHashesCountsTheBlocksStoredForTheFriend() throws Exception {
        final long blocks = storedFiles().stream().filter(path -> path.getParent().getFileName().toString().startsWith("d_")).count();
        assertEquals(6, blocks);
        assertEquals(String.valueOf(blocks), b.get("/api/friends/" + aId + "/datablockHashes").body());
        assertEquals("0", a.get("/api/friends/" + bId + "/datablockHashes").body());
    }

    @Test
    @Order(5)
    void schedulerStartsABackupThatIsDueOnceTheFriendIsReachable() throws Exception {
        // A configuration that never ran is due; after a restart, the scheduler starts it as soon as it sees the friend.
        final Path second = Files.createTempDirectory("scheduled-source");
        Files.writeString(second.resolve("scheduled.txt"), "only in the scheduled backup");
        beforeScheduled = storedFiles();
        final String scheduledId = json(a.put("/api/backups", "{\"directory\":\"" + second + "\",\"friend\":" + bId + "}")).get("id").asText();
        final Path aHome = a.home;
        a = restart(() -> TestDaemon.start(aHome));
        TestDaemon.awaitTrue(WAIT, () -> executions(scheduledId) == 1);
    }

    @Test
    @Order(6)
    void deleteBackupNeedsThePasswordAndRemovesItsDataAtTheFriend() throws Exception {
        final String scheduledId = configurationIdOf("scheduled-source");
        awaitRun(scheduledId, 0, event -> false, new AtomicBoolean());

        assertEquals(401, a.post("/api/backups/" + scheduledId + "/delete", "{\"password\":\"wrong\"}").statusCode());
        assertEquals(2, json(a.get("/api/backups")).size());
        assertEquals(204, a.post("/api/backups/" + scheduledId + "/delete", "{\"password\":\"pw-" + A_MAIL + "\"}").statusCode());
        assertEquals(404, a.get("/api/backups/" + scheduledId).statusCode());
        final JsonNode left = json(a.get("/api/backups"));
        assertEquals(1, left.size());
        assertEquals(configurationId, left.get(0).get("id").asText());
        // Its configuration, execution, folder, file and block are gone at the friend; the other backup is untouched.
        TestDaemon.awaitTrue(WAIT, () -> storedFiles().equals(beforeScheduled));
    }

    @Test
    @Order(7)
    void restoreCacheRebuildsTheBackupsFromTheFriendOnAFreshDataFolder() throws Exception {
        final JsonNode backups = json(a.get("/api/backups"));
        assertEquals(204, a.get("/api/friends/" + bId + "/restores/cache").statusCode());
        TestDaemon.awaitTrue(WAIT, () -> body(a, "/api/events").contains("\"currentEvents\":[]"));
        assertEquals(backups, json(a.get("/api/backups")));

        // A new computer: login on an empty data folder brings the ciphering data from the server and the
        // backups from the friend, and the restored files decrypt.
        a = restart(() -> TestDaemon.start("backup-a-fresh"));
        assertTrue(Files.exists(a.home.resolve(".jaldania/ciphering-data-" + A_MAIL + ".bin")));
        final AtomicBoolean sawPhases = new AtomicBoolean();
        TestDaemon.awaitTrue(WAIT, () -> {
            final String events = body(a, "/api/events");
            sawPhases.compareAndSet(false, events.contains("\"type\":\"restoreCache\"") && events.contains("restoreCache.phase.applyMetadataPersist"));
            try {
                return events.contains("\"currentEvents\":[]") && JSON.readTree(body(a, "/api/backups")).equals(backups);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        assertTrue(sawPhases.get(), "the phases of the cache restore in /api/events");

        final String root = latestRoot();
        final Path target = Files.createTempDirectory("restored-fresh").resolve("b.txt");
        final String file = childNamed(childNamed(root, "sub"), "b.txt");
        assertEquals(204, a.post("/api/friends/" + bId + "/restores/data/" + file, "{\"target\":\"" + target + "\"}").statusCode());
        awaitRestored(event -> false, new AtomicBoolean(), target);
        assertEquals(-1, Files.mismatch(source.resolve("sub/b.txt"), target));
    }

    // --- helpers ---

    private static JsonNode json(final HttpResponse<String> response) throws IOException {
        assertEquals(2, response.statusCode() / 100, response.body());
        return JSON.readTree(response.body());
    }

    private static String body(final TestDaemon daemon, final String path) {
        try {
            return daemon.get(path).body();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonNode node(final String id) throws IOException {
        return json(a.get("/api/backups/" + id));
    }

    private static String latestRoot() throws IOException {
        final JsonNode executions = json(a.get("/api/backups")).get(0).get("backupExecutions");
        return executions.get(executions.size() - 1).get("rootFolderId").asText();
    }

    private static String childNamed(final String folderId, final String name) throws IOException {
        for (JsonNode child : node(folderId).get("children")) {
            if (node(child.asText()).get("name").asText().equals(name)) {
                return child.asText();
            }
        }
        throw new AssertionError("no " + name + " in " + folderId);
    }

    /** Waits until A runs no event and the restored file is there, noting whether a current event matched. */
    private static void awaitRestored(final java.util.function.Predicate<JsonNode> wanted, final AtomicBoolean matched,
                                      final Path restored) throws InterruptedException {
        TestDaemon.awaitTrue(WAIT, () -> {
            try {
                final JsonNode current = json(a.get("/api/events")).get("currentEvents");
                current.forEach(event -> matched.compareAndSet(false, wanted.test(event)));
                return current.isEmpty() && Files.exists(restored);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /**
     * Stops A and starts the given daemon for A, and logs it in once B has given up the stopped daemon's open polls:
     * B keeps them for up to a minute and would hand them, as to a live connection, the next messages for A.
     */
    private static TestDaemon restart(final java.util.concurrent.Callable<TestDaemon> start) throws Exception {
        a.close();
        final CompletableFuture<TestDaemon> starting = CompletableFuture.supplyAsync(() -> {
            try {
                return start.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        TestDaemon.awaitTrue(Duration.ofSeconds(150), () -> !body(b, "/api/friends").matches(".*\"kind\":\"(direct|byYou)\".*"));
        final TestDaemon restarted = starting.join();
        login(restarted, A_MAIL);
        return restarted;
    }

    private static void login(final TestDaemon daemon, final String mail) throws IOException {
        final HttpResponse<String> response = daemon.post("/api/login", "{\"username\":\"" + mail + "\",\"password\":\"pw-" + mail + "\",\"autologin\":false}");
        assertEquals(204, response.statusCode(), response.body());
    }

    private static CompletableFuture<HttpResponse<String>> whenChanged(final String eTag) throws IOException {
        final HttpRequest.Builder request = HttpRequest.newBuilder(a.uri("/api/backups/whenChanged")).GET().header("If-None-Match", eTag);
        final String cookie = a.guiCookie();
        return CompletableFuture.supplyAsync(() -> TestDaemon.send(request, cookie));
    }

    private static String configurationIdOf(final String rootPrefix) throws IOException {
        for (JsonNode backup : json(a.get("/api/backups"))) {
            if (Path.of(backup.get("backupRoot").asText()).getFileName().toString().startsWith(rootPrefix)) {
                return backup.get("id").asText();
            }
        }
        throw new AssertionError("no backup of " + rootPrefix);
    }

    private static int executions(final String id) {
        try {
            for (JsonNode backup : json(a.get("/api/backups"))) {
                if (backup.get("id").asText().equals(id)) {
                    return backup.get("backupExecutions").size();
                }
            }
            return 0;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Waits until A has run the backup once more and runs no event, noting whether a current event matched. */
    private static void awaitRun(final String id, final int runsBefore, final java.util.function.Predicate<JsonNode> wanted,
                                 final AtomicBoolean matched) throws InterruptedException {
        TestDaemon.awaitTrue(WAIT, () -> {
            try {
                final JsonNode current = json(a.get("/api/events")).get("currentEvents");
                current.forEach(event -> matched.compareAndSet(false, wanted.test(event)));
                return current.isEmpty() && executions(id) > runsBefore;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** The files B keeps for A: data-from-A-backed-up-at-B in B's data folder. */
    private static Path friendStorage() {
        return b.home.resolve(".jaldania/data-from-" + aId + "-backed-up-at-" + bId);
    }

    private static Set<Path> storedFiles() {
        try (Stream<Path> files = Files.walk(friendStorage())) {
            return files.filter(Files::isRegularFile)
                    .filter(path -> path.getParent().getFileName().toString().matches("[dm]_.*"))
                    .collect(Collectors.toCollection(HashSet::new));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
