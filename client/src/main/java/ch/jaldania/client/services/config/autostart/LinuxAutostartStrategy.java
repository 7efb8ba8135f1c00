/*
 * Registers the daemon as a systemd user unit. add fills the bundled unit template with the Linux
 * launch command, writes it to the user's systemd folder and links it into default.target.wants;
 * remove deletes the link and then the file. Both paths are rebuilt from the user.home property on
 * every call. Failures while adding surface as FailedToAddAutostart, while failures while removing
 * are only logged.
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

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxAutostartStrategy implements AutostartStrategy {

    /**
     * Serves both as the resource name of the template next to this class and as the file name of
     * the unit and of its link.
     */
    static final String UNIT_FILE = "jaldania.service";
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final JaldaNiaPaths jaldaNiaPaths;

    public LinuxAutostartStrategy(JaldaNiaPaths jaldaNiaPaths) {
        this.jaldaNiaPaths = jaldaNiaPaths;
    }

    @Override
    public void add() throws FailedToAddAutostart {
        Path unitPath = getUnitPath();
        Path wantsLinkPath = getWantsLinkPath();
        try {
            // createDirectories also creates the systemd user folder above default.target.wants,
            // which the unit file written below needs.
            Files.createDirectories(wantsLinkPath.getParent());
        } catch (IOException e) {
            throw new FailedToAddAutostart("Directory " + wantsLinkPath.getParent() + " could not be created", e);
        }

        // load unit template
        String unit = getUnitTemplate();

        // replace paths
        unit = unit.replace("REPLACED_BY_PROGRAM_ARGUMENT", getLaunchCommand());

        try { // create unit file and symlink
            Files.writeString(unitPath, unit);
            Files.setPosixFilePermissions(unitPath, PosixFilePermissions.fromString("rw-r--r--"));
            // createSymbolicLink fails if the link already exists, so deleting first lets a
            // repeated add replace the old link.
            Files.deleteIfExists(wantsLinkPath);
            Files.createSymbolicLink(wantsLinkPath, unitPath);
        } catch (IOException e) {
            throw new FailedToAddAutostart("Could not write unit-file to " + unitPath, e);
        }
        logger.info("Activated autostart: " + wantsLinkPath);
    }

    @VisibleForTesting
    Path getUnitPath() {
        return Paths.get(System.getProperty("user.home"), ".config/systemd/user/", UNIT_FILE);
    }

    @VisibleForTesting
    Path getWantsLinkPath() {
        return Paths.get(System.getProperty("user.home"), ".config/systemd/user/default.target.wants/", UNIT_FILE);
    }

    private String getLaunchCommand() throws FailedToAddAutostart {
        List<String> launchCommand = Launcher.getLinuxInstance(jaldaNiaPaths, LoggerFactory::getLogger).getLaunchCommand(Program.daemon, true);
        // The unit takes a single command string, so a launcher result with zero or several
        // elements is rejected rather than joined.
        if (launchCommand.size() != 1) {
            throw new FailedToAddAutostart("Could not calculate launch command: " + launchCommand);
        }
        return launchCommand.getFirst();
    }

    /**
     * Loads Unit Template from resources
     *
     * @return Unit Template String
     */
    private String getUnitTemplate() {
        try (InputStream is = Objects.requireNonNull(LinuxAutostartStrategy.class.getResourceAsStream(UNIT_FILE))) {
            // "\\A" matches only at the start of input, so the first token is the whole stream; an
            // empty resource yields "". A missing resource fails in requireNonNull with a
            // NullPointerException, which the IOException catch does not cover.
            Scanner s = new Scanner(is).useDelimiter("\\A");
            return s.hasNext() ? s.next() : "";
        } catch (IOException e) {
            throw new IllegalStateException("Could not load internal resource: " + UNIT_FILE);
        }
    }

    @Override
    public void remove() {
        try {
            // The link is removed before the unit file. Both deletes share one try, so an error on
            // the link skips deleting the file.
            Files.deleteIfExists(getWantsLinkPath());
            Files.deleteIfExists(getUnitPath());
        } catch (IOException e) {
            logger.warn("Could not disable autologin (" + getUnitPath() + ")", e);
        }
    }

    @Override
    public boolean isImplementedOnPlatform() {
        return true;
    }

    @Override
    public String toString() {
        return "LinuxAutostartStrategy{jaldaNiaPaths=" + jaldaNiaPaths + '}';
    }
}
