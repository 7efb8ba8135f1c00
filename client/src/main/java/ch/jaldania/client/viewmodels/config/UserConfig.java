/*
 * User entry that adds a password to the username part. The password comes in as a char array and
 * is stored and serialized as hex text, four digits per character. getPassword decodes it back. If
 * the stored text is malformed, it logs the error and returns an empty result.
 */
package ch.jaldania.client.viewmodels.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotEmpty;

import java.lang.invoke.MethodHandles;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserConfig extends UserConfigSecurePart {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    @JsonProperty
    @NotEmpty
    private final String password;

    /**
     * Leaves password null so Jackson can fill it in.
     */
    @Deprecated
    public UserConfig() {
        password = null;
    }

    public UserConfig(@NotEmpty String username, @NotEmpty char[] password) {
        super(username);
        this.password = toHexString(password);
    }

    public Optional<String> getPassword() {
        try {
            return Optional.of(fromHexString(password));
        } catch (IllegalArgumentException e) {
            // the stored password is not a valid hex-string
            logger.error(e.getMessage());
            return Optional.empty();
        }
    }

    @VisibleForTesting
    public String getEncodedPassword() {
        return password;
    }

    private String toHexString(@NotEmpty char[] string) {
        StringBuilder sb = new StringBuilder();
        // Each char becomes four lowercase hex digits. For example, 'A' (65) becomes "0041", so a
        // three-char password gives 12 digits.
        for (char chr : string) sb.append(String.format("%04x", (int) chr));
        return sb.toString();
    }

    private String fromHexString(String string) throws IllegalArgumentException {
        // A length that is not a multiple of four cannot split into whole characters. For example,
        // 10 digits leaves two over.
        if (string.length() % 4 != 0) {
            throw new IllegalArgumentException(string + " is not a hex-string (length " + string.length() + ")");
        }
        StringBuilder sb = new StringBuilder();
        // The \G lookbehind splits after every fourth character, so "00410042" becomes "0041" and
        // "0042", which decode to "AB".
        for (String chr : string.split("(?<=\\G.{4})")) {
            try {
                sb.append((char) Integer.parseInt(chr, 16));
            } catch (NumberFormatException e) {
                // Rethrown with a message naming the bad group. getPassword catches it as an
                // IllegalArgumentException.
                throw new IllegalArgumentException(chr + " is not a valid hex-character");
            }
        }
        return sb.toString();
    }

    @Override public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        UserConfig that = (UserConfig) o;
        return password.equals(that.password);
    }

    @Override public int hashCode() {
        return Objects.hash(super.hashCode(), password);
    }

    /**
     * Prints only the username and leaves out the password.
     */
    @Override public String toString() {
        return "UserConfig{" + getUsername() + '}';
    }

}
