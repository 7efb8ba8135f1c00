/*
 * Registers the daemon in the current user's Run registry key by calling the reg tool. add writes
 * the value named by REGISTRY_KEY, holding the launch command joined with spaces, and /f
 * overwrites any existing value; remove deletes that value. Failures while adding become
 * FailedToAddAutostart, while failures while deleting are only logged.
 */
package ch.jaldania.client.services.config.autostart;

import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.clients.launcher.Launcher;
import ch.jaldania.common.clients.launcher.Program;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.invoke.MethodHandles;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsAutostartStrategy implements AutostartStrategy {

    private static final String REGISTRY_PATH = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run";
    private static final String REGISTRY_KEY = "JaldaNia";

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final JaldaNiaPaths jaldaNiaPaths;

    public WindowsAutostartStrategy(JaldaNiaPaths jaldaNiaPaths) {
        this.jaldaNiaPaths = jaldaNiaPaths;
    }

    @Override
    public void add() throws FailedToAddAutostart {
        // The elements are joined with single spaces and no quoting is added here, so the registry
        // value is exactly the launcher's elements in order.
        addRegistryEntry(REGISTRY_PATH, REGISTRY_KEY, String.join(" ", Launcher.getWindowsInstance(jaldaNiaPaths, LoggerFactory::getLogger).getLaunchCommand(Program.daemon, true)));
    }

    @Override
    public void remove() {
        deleteRegistryEntry(REGISTRY_PATH, REGISTRY_KEY);
    }

    @Override
    public boolean isImplementedOnPlatform() {
        return true;
    }

    private void addRegistryEntry(String path, String key, String value) throws FailedToAddAutostart {
        try {
            // reg syntax: /v names the value, /d gives its data and /f skips the overwrite prompt.
            run("reg", "add", path, "/v", key, "/d", value, "/f");
        } catch (IOException e) {
            throw new FailedToAddAutostart("Could not write to registry", e);
        }
    }

    private void deleteRegistryEntry(String path, String key) {
        try {
            run("reg", "delete", path, "/v", key, "/f");
        } catch (IOException e) {
            logger.error("Could not delete registry key for autostart", e);
        }
    }

    /**
     * Waits for the command; a non-zero exit code or an interrupt fails with IOException.
     */
    @VisibleForTesting
    void run(String... command) throws IOException {
        // exec with an array keeps each element as its own argument, unlike exec(String), which
        // splits the whole line on whitespace and would break a value that contains spaces.
        Process process = Runtime.getRuntime().exec(command);
        try {
            // reg prints a single line, so its output is not read while waiting.
            if (process.waitFor() != 0) {
                throw new IOException(String.join(" ", command) + " exited with code " + process.exitValue());
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored before throwing InterruptedIOException, an
            // IOException subclass, so callers that catch IOException also handle interrupts and
            // later blocking calls still see them.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException(String.join(" ", command) + " was interrupted");
        }
    }

    @Override
    public String toString() {
        return "WindowsAutostartStrategy{jaldaNiaPaths=" + jaldaNiaPaths + '}';
    }
}
