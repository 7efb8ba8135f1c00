/*
 * Immutable JSON view of one backup configuration: its id, root path, friend id, due time, display
 * name and list of execution views. The secondary constructor accepts a zoned due time and any
 * list, and normalizes both before delegating to the canonical constructor.
 */
package ch.jaldania.client.viewmodels;

import ch.jaldania.architecture.ActualValueIsImmutable;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.UUID;

public record BackupConfigurationView(@NotNull
                                      @JsonProperty UUID id,

                                      @NotNull
                                      @JsonProperty String backupRoot,

                                      @NotNull
                                      @JsonProperty long friend,

                                      @NotNull
                                      @JsonProperty LocalDateTime dueTime,

                                      @NotNull
                                      @JsonProperty String displayName,

                                      @ActualValueIsImmutable
                                      @NotNull
                                      @JsonProperty List<BackupExecutionView> backupExecutions) {
    /**
     * toLocalDateTime keeps the wall-clock fields and drops the zone, so 10:00 at +02:00 becomes
     * 10:00 with no conversion. List.copyOf detaches the list from the caller and throws on null
     * elements. Only this constructor copies, while the canonical constructor stores the given
     * list as it is.
     */
    public BackupConfigurationView(UUID id, String backupRoot, long friend, ZonedDateTime dueTime, String displayName, List<BackupExecutionView> backupExecutions) {
        this(id, backupRoot, friend, dueTime.toLocalDateTime(), displayName, List.copyOf(backupExecutions));
    }

    @NotNull
    @JsonProperty
    public UUID id() {
        return id;
    }

    @NotNull
    @JsonProperty
    public String backupRoot() {
        return backupRoot;
    }

    @NotNull
    @JsonProperty
    public long friend() {
        return friend;
    }

    @NotNull
    @JsonProperty
    public LocalDateTime dueTime() {
        return dueTime;
    }

    @NotNull
    @JsonProperty
    public String displayName() {
        return displayName;
    }

    @NotNull
    @JsonProperty
    public List<BackupExecutionView> backupExecutions() {
        return backupExecutions;
    }
}
