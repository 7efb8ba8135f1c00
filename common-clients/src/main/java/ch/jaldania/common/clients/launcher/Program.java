package ch.jaldania.common.clients.launcher;

/**
 * The programs of an installation that {@link Launcher} can start.
 */
public enum Program {
    /**
     * The backup daemon with its REST API.
     */
    daemon,
    /**
     * The window that shows the daemon's web GUI.
     */
    browserWrapper,
    /**
     * The first phase of the updater, which unpacks a downloaded update.
     */
    updaterPhaseI
}
