/*
 * JSON request body naming the restore target as a required string.
 */
package ch.jaldania.client.viewmodels;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

public record RestoreRequest(
        @JsonProperty("target")
        @NotNull
        String target
) {}
