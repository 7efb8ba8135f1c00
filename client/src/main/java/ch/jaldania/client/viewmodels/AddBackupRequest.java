/*
 * Request body naming a directory and a friend's numeric id, read from the JSON properties
 * "directory" and "friend". The no-argument constructor gives Jackson a starting instance with a
 * null directory and friend id 0.
 */
package ch.jaldania.client.viewmodels;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

public record AddBackupRequest(@JsonProperty("directory") @NotNull String directory,
                               @JsonProperty("friend") @NotNull long friendId) {

    /**
     * @deprecated Reserved for Jackson JSON mapping
     */
    @SuppressWarnings("NullableProblems")
    @Deprecated
    public AddBackupRequest() {
        this(null, 0L);
    }

    @JsonProperty("directory")
    @NotNull
    @Override
    public String directory() {
        return this.directory;
    }

    @JsonProperty("friend")
    @NotNull
    @Override
    public long friendId() {
        return this.friendId;
    }
}
