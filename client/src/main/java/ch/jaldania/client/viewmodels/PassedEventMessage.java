/*
 * Immutable JSON view of one finished event: a required message and finish time, plus an optional
 * friend id and backup configuration UUID, each paired with an optional alternative text form.
 */
package ch.jaldania.client.viewmodels;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public record PassedEventMessage(
        @JsonProperty
        @NotNull
        String message,
        @JsonProperty
        @NotNull
        LocalDateTime finished,
        @JsonProperty
        @Nullable
        Long friend,
        @JsonProperty
        @Nullable
        String alternativeFriendRepresentation,
        @JsonProperty
        @Nullable
        UUID backupConfiguration,
        @JsonProperty
        @Nullable
        String alternativeBackupConfigurationRepresentation
) {}
