/*
 * Checks that LinuxAutostartStrategy writes the running jar's path into the unit file unchanged,
 * even when the path contains a dollar sign and a backslash. The test controls the strategy's
 * paths by setting user.home and java.class.path for its duration and restores both in finally.
 */
package ch.jaldania.client.services.config.autostart;

import ch.jaldania.common.clients.launcher.JaldaNiaPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

class LinuxAutostartStrategyTest {

    @TempDir
    Path home;

    @Test
    void theLaunchCommandIsWrittenAsItIs() throws Exception {
        String userHome = System.getProperty("user.home");
        String classPath = System.getProperty("java.class.path");
        // a running jar whose path holds a dollar sign and a backslash
        String jar = home.resolve("a$1\\b").resolve("daemon.jar").toString();
        System.setProperty("user.home", home.toString());
        // With the class path set to a single jar, that jar is taken as the running one.
        System.setProperty("java.class.path", jar);
        try {
            LinuxAutostartStrategy strategy = new LinuxAutostartStrategy(new JaldaNiaPaths());
            strategy.add();

            // The path must follow " -jar " exactly as given and end the line, with nothing quoted
            // or escaped.
            assertTrue(Files.readString(strategy.getUnitPath()).contains(" -jar " + jar + "\n"));
        } finally {
            // Both properties are global to the JVM, so they are put back for the tests that run
            // afterwards.
            System.setProperty("user.home", userHome);
            System.setProperty("java.class.path", classPath);
        }
    }
}
