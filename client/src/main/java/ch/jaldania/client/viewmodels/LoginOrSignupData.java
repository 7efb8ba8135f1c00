/*
 * Request body record that Jackson fills from the JSON properties username, password and
 * autologin. Bean Validation can reject a missing username or password.
 */
package ch.jaldania.client.viewmodels;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

/**
 * Body of POST /api/login and /api/signup. The username is the mail address.
 */
public record LoginOrSignupData(
        @JsonProperty("username")
        @NotNull
        String username,
        @JsonProperty("password")
        @NotNull
        String password,
        @JsonProperty("autologin")
        boolean autologin
) {
    /**
     * Leaves the password out, so it never reaches a log.
     */
    @Override
    public String toString() {
        // The username still appears in this text, so log lines can show the mail address.
        return "LoginOrSignupData{" +
                "username='" + username + '\'' +
                ", autologin=" + autologin +
                '}';
    }
}
