/*
 * Jackson-mapped configuration class with the username as its only field. Equality, hash and text
 * all depend on that one field.
 */
package ch.jaldania.client.viewmodels.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotEmpty;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * The part of the user configuration that holds no password, so it may be shown to the GUI.
 */
public class UserConfigSecurePart {

    @JsonProperty
    @NotEmpty
    private final String username;

    @Deprecated
    public UserConfigSecurePart() {
        // The deprecated no-arg constructor leaves the username null until something fills it.
        username = null;
    }

    public UserConfigSecurePart(@NotEmpty final String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    @Override public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        // The classes must match exactly, so a subclass instance is never equal to one of this
        // class.
        if (o == null || getClass() != o.getClass()) return false;
        UserConfigSecurePart that = (UserConfigSecurePart) o;
        return Objects.equals(username, that.username);
    }

    @Override public int hashCode() {
        // Objects.hashCode gives 0 for a null username, so an object built without a name still
        // hashes.
        return Objects.hashCode(username);
    }

    @Override public String toString() {
        // The username appears bare inside the braces.
        return "UserConfigSecurePart{" + username + '}';
    }
}
