/*
 * Supplies the GUI with the daemon's port and with a shared secret. The port is read fresh from a
 * system property on every call, while the secret is loaded lazily and only once per instance.
 * getLocalGuiAuthCookie guards that single load with double-checked locking.
 * readOrCreateLocalGuiAuthCookie then reads the file or generates and writes a value, using
 * createOwnerOnlyFile to make a missing file before anything is written into it.
 */
package ch.jaldania.common.clients.services;

import ch.jaldania.common.clients.launcher.JaldaNiaPaths;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * What the daemon's local GUI needs to reach it: its port and the secret of the
 * {@code crow-gui-auth} cookie. The secret lies in the file {@code gui-auth-cookie} in the data
 * folder, so another program of the same user can read it; the file is made with a random value
 * when it is missing or blank. The methods are not final so CDI can proxy a subclass.
 */
public class DaemonInfo {
    private static final String PORT_PROPERTY = "client-port";
    private static final int DEFAULT_PORT = 58300;
    private static final String GUI_AUTH_COOKIE_FILE_NAME = "gui-auth-cookie";
    /**
     * 32 random bytes encode to 43 URL-safe Base64 characters without padding.
     */
    private static final int GUI_AUTH_COOKIE_BYTES = 32;

    private final JaldaNiaPaths jaldaNiaPaths;
    /**
     * Null until the first call of {@link #getLocalGuiAuthCookie()}.
     */
    private volatile String localGuiAuthCookie;

    public DaemonInfo(final JaldaNiaPaths jaldaNiaPaths) {
        this.jaldaNiaPaths = jaldaNiaPaths;
    }

    /**
     * The daemon's HTTP port: the system property {@code client-port}, default 58300.
     */
    public static int calculatePort() {
        // Integer.getInteger also falls back to the default when the property is set but is not a
        // decimal number.
        return Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
    }

    public int getPort() {
        return calculatePort();
    }

    /**
     * Read from its file on the first call, then kept for the lifetime of this instance.
     *
     * @throws UncheckedIOException if the file can be neither read nor written
     */
    public String getLocalGuiAuthCookie() {
        String cookie = localGuiAuthCookie;
        if (cookie == null) {
            synchronized (this) {
                // Checked again under the lock, because another thread may have loaded the cookie
                // while this one was waiting.
                cookie = localGuiAuthCookie;
                if (cookie == null) {
                    cookie = readOrCreateLocalGuiAuthCookie(jaldaNiaPaths.getJaldaNiaFolder().resolve(GUI_AUTH_COOKIE_FILE_NAME));
                    localGuiAuthCookie = cookie;
                }
            }
        }
        return cookie;
    }

    /**
     * A blank value is replaced, because an empty cookie would match an empty secret.
     */
    private static String readOrCreateLocalGuiAuthCookie(final Path file) {
        try {
            if (Files.exists(file)) {
                // Stripping drops surrounding whitespace such as a trailing newline, so the stored
                // value still matches the cookie that is sent.
                final String stored = Files.readString(file, StandardCharsets.US_ASCII).strip();
                if (!stored.isEmpty()) {
                    return stored;
                }
            } else {
                try {
                    // The file is created empty and with its restricted permissions before the
                    // secret is written, so the secret never lands in a more widely readable file.
                    createOwnerOnlyFile(file);
                } catch (FileAlreadyExistsException e) {
                    // Another program of this user created it meanwhile.
                    return readOrCreateLocalGuiAuthCookie(file);
                }
            }
            final byte[] randomBytes = new byte[GUI_AUTH_COOKIE_BYTES];
            new SecureRandom().nextBytes(randomBytes);
            // URL-safe Base64 without padding contains only characters valid in a cookie value.
            final String cookie = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes);
            // TRUNCATE_EXISTING without CREATE needs the file to exist, which both branches above
            // ensure; a blank old value is overwritten.
            Files.writeString(file, cookie, StandardCharsets.US_ASCII, StandardOpenOption.TRUNCATE_EXISTING);
            return cookie;
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read or create the local GUI cookie at " + file, e);
        }
    }

    /**
     * Readable by the owner only where the file system has POSIX permissions.
     */
    private static void createOwnerOnlyFile(final Path file) throws IOException {
        if (file.getFileSystem().supportedFileAttributeViews().contains("posix")) {
            // Setting the permissions during creation leaves no moment in which the file has wider
            // access; without POSIX support the file gets the file system's default access.
            Files.createFile(file, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        } else {
            Files.createFile(file);
        }
    }

    @Override
    public String toString() {
        return "DaemonInfo{" +
                "jaldaNiaPaths=" + jaldaNiaPaths +
                ", port=" + getPort() +
                '}';
    }
}
