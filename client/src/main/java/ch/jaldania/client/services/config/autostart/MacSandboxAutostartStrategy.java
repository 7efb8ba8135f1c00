/*
 * Delegates autostart to a helper executable inside the app bundle, resolved from the platform
 * launcher's base path and run with enable, disable or status. run starts the process, drains both
 * output streams on virtual threads, waits up to five minutes and returns trimmed stdout. It
 * throws RuntimeException on a timeout or a non-zero exit, which passes through add unchanged. add
 * turns IO and interrupt failures into FailedToAddAutostart, while remove wraps them in
 * RuntimeException.
 */
package ch.jaldania.client.services.config.autostart;

import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.clients.launcher.Launcher;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacSandboxAutostartStrategy implements AutostartStrategy {

    /**
     * Relative path, resolved against the launcher's base path on every run call.
     */
    private static final String HELPER_PATH = "Contents/MacOS/Crow Backup Autostart Helper";

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final JaldaNiaPaths jaldaNiaPaths;

    public MacSandboxAutostartStrategy(JaldaNiaPaths jaldaNiaPaths) {
        this.jaldaNiaPaths = jaldaNiaPaths;
    }

    @Override
    public void add() throws FailedToAddAutostart {
        try {
            run("enable");
        } catch (IOException | InterruptedException e) {
            logger.warn("Failed to start Mac Sandbox Autostart", e);
            throw new FailedToAddAutostart("Failed to enable Mac Sandbox Autostart", e);
        }
    }

    @Override
    public void remove() {
        try {
            run("disable");
        } catch (IOException | InterruptedException e) {
            logger.error("Failed to stop Mac Sandbox Autostart", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isImplementedOnPlatform() {
        return true;
    }

    private String run(String command) throws IOException, InterruptedException {
        Path helperPath = Launcher.getPlatformInstance(jaldaNiaPaths, LoggerFactory::getLogger).getBasePath().resolve(HELPER_PATH);
        ProcessBuilder processBuilder = new ProcessBuilder(helperPath.toString(), command);
        // Joined with "⋅" so that spaces inside the helper path remain visible in the log line.
        logger.info("Launching: {}", String.join("⋅", processBuilder.command()));
        Process process = processBuilder.start();
        // Both streams are read on their own threads while waiting, so a full pipe cannot block the
        // helper and the 5-minute limit starts at once.
        CompletableFuture<String> stdout = CompletableFuture.supplyAsync(
                () -> process.inputReader(Charset.defaultCharset()).lines().collect(Collectors.joining("\n")).trim(), Thread::startVirtualThread);
        CompletableFuture<String> stderr = CompletableFuture.supplyAsync(
                () -> process.errorReader(Charset.defaultCharset()).lines().collect(Collectors.joining("\n")).trim(), Thread::startVirtualThread);
        if (!process.waitFor(5, TimeUnit.MINUTES)) {
            // The helper is killed before throwing, so a timed-out process does not keep running
            // after the exception.
            process.destroyForcibly();
            throw new RuntimeException("Autostart helper did not finish within 5 minutes: " + command);
        }
        if (process.exitValue() != 0) {
            // stderr is joined only on failure, for the message; join waits until its reader has
            // consumed the stream to the end.
            throw new RuntimeException("Failed to call autostart helper: " + process.exitValue() + "/" + stderr.join());
        }
        // Returned after trim, so a trailing newline from the helper does not affect the
        // comparison in status.
        return stdout.join();
    }

    private Status status() throws IOException, InterruptedException {
        // Matches the exact trimmed stdout; any other text, including empty output, becomes
        // UNKNOWN.
        return switch (run("status")) {
            case "enabled" -> Status.ENABLED;
            case "disabled" -> Status.DISABLED;
            case "requires-approval" -> Status.REQUIRES_APPROVAL;
            default -> Status.UNKNOWN;
        };
    }

    private enum Status {
        ENABLED, DISABLED, REQUIRES_APPROVAL, UNKNOWN
    }

    @Override
    public String toString() {
        return "MacSandboxAutostartStrategy{jaldaNiaPaths=" + jaldaNiaPaths + '}';
    }
}
