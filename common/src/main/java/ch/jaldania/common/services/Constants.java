/*
 * Holds values shared by client and server and reads the server URL; no instance can be made.
 * getServerUrl reads the system property on every call, so a value set beforehand, for example by
 * SystemPropertyService from program arguments, takes effect without a restart of this class.
 */
package ch.jaldania.common.services;

import java.time.Duration;

/**
 * Constants shared by the client and the central server.
 */
public final class Constants {

    /**
     * Stands for "no value" where an overload or a generic type needs a {@link Void}.
     */
    public static final Void VOID = null;

    /**
     * The version of this program.
     */
    public static final String APP_VERSION = "1.0.0";

    /**
     * The longest a single connection, for example a long poll, stays open.
     */
    public static final Duration MAX_CONNECTION_DURATION = Duration.ofSeconds(60);

    /**
     * The longest pause before a letterbox is polled again after failures or empty answers.
     */
    public static final Duration MAX_LETTERBOX_RECONNECTION_DELAY = Duration.ofSeconds(60);

    private static final String SERVER_URL_PROPERTY = "server-url";
    private static final String DEFAULT_SERVER_URL = "http://localhost:58200";

    /**
     * Private so the class is used only through its static members.
     */
    private Constants() {
    }

    /**
     * The base URL of the central server: the system property {@code server-url}, or
     * {@code http://localhost:58200} if it is not set.
     */
    public static String getServerUrl() {
        // Not cached, so a later change to the property is seen by the next call.
        return System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
    }
}
