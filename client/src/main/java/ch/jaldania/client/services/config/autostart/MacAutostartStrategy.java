/*
 * Registers a launchd agent for the browser wrapper. add fills the bundled plist template with the
 * Mac launch command and writes it to Library/LaunchAgents in the user's home; remove deletes that
 * file. Only the file is written or deleted here; this code makes no call to launchd. Failures
 * while adding surface as FailedToAddAutostart, while failures while removing are only logged.
 */
package ch.jaldania.client.services.config.autostart;

import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.clients.launcher.Launcher;
import ch.jaldania.common.clients.launcher.Program;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Objects;
import java.util.Scanner;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacAutostartStrategy implements AutostartStrategy {

    static final String PLIST_NAME = "ch.jaldania.plist";
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final JaldaNiaPaths jaldaNiaPaths;

    public MacAutostartStrategy(JaldaNiaPaths jaldaNiaPaths) {
        this.jaldaNiaPaths = jaldaNiaPaths;
    }

    @Override
    public void add() throws FailedToAddAutostart {
        Path plist = getPlistPath();

        // createDirectory creates only the last level, so the Library folder in the home directory
        // must already exist or this throws.
        if (!Files.exists(plist.getParent())) {
            try {
                Files.createDirectory(plist.getParent());
            } catch (IOException e) {
                throw new FailedToAddAutostart("Directory " + plist.getParent() + " could not be created", e);
            }
        }

        // load plist template
        String launchAgentConfig = getPlistTemplate();

        // replace paths
        launchAgentConfig = launchAgentConfig.replaceAll("REPLACED_BY_PROGRAM_ARGUMENT", getLaunchCommand());

        try { // create plist file
            // writeString truncates an existing plist, so a repeated add replaces it in place, and
            // the permissions are then reset to owner read-write, others read-only.
            Files.writeString(plist, launchAgentConfig);
            Files.setPosixFilePermissions(plist, PosixFilePermissions.fromString("rw-r--r--"));
        } catch (IOException e) {
            throw new FailedToAddAutostart("Could not write plist-file to " + plist, e);
        }

        logger.info("Activated autostart: " + plist);
    }

    private String getLaunchCommand() throws FailedToAddAutostart {
        // Targets the browser wrapper with false, whereas the Linux and Windows strategies
        // register the daemon with true. The result must be exactly one element to go into the
        // template.
        List<String> launchCommand = Launcher.getMacInstance(jaldaNiaPaths, LoggerFactory::getLogger).getLaunchCommand(Program.browserWrapper, false);
        if (launchCommand.size() != 1) {
            throw new FailedToAddAutostart("Could not calculate launch command: " + launchCommand);
        }
        return launchCommand.getFirst();
    }

    @Override
    public void remove() {
        Path path = getPlistPath();
        try {
            // deleteIfExists makes remove a no-op when no plist was written; only IO errors are
            // logged.
            Files.deleteIfExists(path);
        } catch (IOException e) {
            logger.warn("Could not disable autologin (" + path + ")", e);
        }
    }

    @Override
    public boolean isImplementedOnPlatform() {
        return true;
    }

    @VisibleForTesting
    Path getPlistPath() {
        return Paths.get(System.getProperty("user.home"), "Library/LaunchAgents", PLIST_NAME);
    }

    /**
     * Loads plist template from resources
     *
     * @return plist template String
     */
    @NotNull
    private String getPlistTemplate() {
        try (InputStream is = Objects.requireNonNull(MacAutostartStrategy.class.getResourceAsStream(PLIST_NAME))) {
            // "\\A" matches only at the start of input, so the first token is the whole resource,
            // and an empty resource yields "".
            Scanner s = new Scanner(is).useDelimiter("\\A");
            return s.hasNext() ? s.next() : "";
        } catch (IOException e) {
            throw new IllegalStateException("Could not load internal resource: " + PLIST_NAME);
        }
    }

    @Override
    public String toString() {
        return "MacAutostartStrategy{jaldaNiaPaths=" + jaldaNiaPaths + '}';
    }
}
