/*
 * Request body record holding only the password to confirm. Bean Validation can reject it when the
 * password is missing.
 */
package ch.jaldania.client.viewmodels;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

/**
 * Body of the requests that must be confirmed with the password of the logged-in user.
 */
public record ReAuthenticationData(
        @JsonProperty("password")
        @NotNull
        String password
) {
    /**
     * Leaves the password out, so it never reaches a log.
     */
    @Override
    public String toString() {
        // The text shows no component at all.
        return "ReAuthenticationData{}";
    }
}
