/*
 * Holds one backup execution as an immutable record: its id, the configuration it belongs to, its
 * root folder, and start and finish times as zone-free local date-times. A second constructor
 * accepts zoned times and converts them before delegating to the canonical one.
 */
package ch.jaldania.client.viewmodels;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public record BackupExecutionView(@NotNull @JsonProperty UUID id,
                                  @NotNull UUID backupConfigurationId,
                                  @NotNull @JsonProperty LocalDateTime startedTime,
                                  @JsonProperty @Nullable LocalDateTime finishedTime,
                                  @NotNull @JsonProperty UUID rootFolderId) {
    /**
     * Both times are converted here, so this constructor needs a non-null start; a null finish
     * stays null. Only the local wall time of each survives.
     */
    public BackupExecutionView(UUID id, UUID backupConfigurationId, ZonedDateTime startedTime, @Nullable ZonedDateTime finishedTime, UUID rootFolderId) {
        // For example, 10:00 at offset +02:00 and 10:00 at UTC both become local 10:00, so the two
        // can no longer be told apart or ordered by instant.
        this(id, backupConfigurationId, startedTime.toLocalDateTime(), finishedTime == null ? null : finishedTime.toLocalDateTime(), rootFolderId);
    }

    /**
     * Each explicit accessor returns its field unchanged and repeats the component's annotations
     * on the method.
     */
    @NotNull
    @JsonProperty
    @Override
    public UUID id() {
        return id;
    }

    @NotNull
    @Override
    public UUID backupConfigurationId() {
        return backupConfigurationId;
    }

    @NotNull
    @JsonProperty
    @Override
    public LocalDateTime startedTime() {
        return startedTime;
    }

    @JsonProperty
    @Nullable
    @Override
    public LocalDateTime finishedTime() {
        return finishedTime;
    }

    @NotNull
    @JsonProperty
    @Override
    public UUID rootFolderId() {
        return rootFolderId;
    }
}
