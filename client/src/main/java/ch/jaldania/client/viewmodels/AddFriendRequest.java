/*
 * Request body carrying one e-mail address, read from the JSON property "mail". The no-argument
 * constructor leaves it null for Jackson to fill.
 */
package ch.jaldania.client.viewmodels;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

public record AddFriendRequest(@JsonProperty("mail") @NotNull String email) {
    /**
     * @deprecated Reserved for Jackson JSON mapping
     */
    @SuppressWarnings("NullableProblems")
    @Deprecated
    public AddFriendRequest() {
        this(null);
    }

    @JsonProperty("mail")
    @NotNull
    @Override
    public String email() {
        return this.email;
    }
}
