/*
 * Maps the lowercased os.name system property to one of three constants by its prefix; Launcher
 * relies on the result to pick executables and the shape of commands.
 */
package ch.jaldania.common.clients.launcher;

import java.util.Locale;
import java.util.Optional;

/**
 * The operating systems the programs run on.
 */
public enum Platform {
    mac,
    windows,
    linux;

    /**
     * @return the platform named by the {@code os.name} system property, empty for any other OS
     */
    public static Optional<Platform> getCurrent() {
        final String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // mac first: "darwin" contains "win".
        if (osName.startsWith("mac") || osName.startsWith("darwin")) {
            return Optional.of(mac);
        } else if (osName.startsWith("windows")) {
            return Optional.of(windows);
        } else if (osName.startsWith("linux")) {
            return Optional.of(linux);
        }
        return Optional.empty();
    }
}
