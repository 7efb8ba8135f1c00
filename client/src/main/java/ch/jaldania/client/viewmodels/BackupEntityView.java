package ch.jaldania.client.viewmodels;

import ch.jaldania.architecture.ActualValueIsImmutable;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import org.eclipse.microprofile.openapi.annotations.media.Schema;
import org.jetbrains.annotations.Nullable;

/**
 * <p>View onto all backups of a system. This view provides information about all system aspects relevant for a backup
 * graph.</p>
 * <p>Be aware: There might be a lot of "this property is <code><b>null</b> only in case <i>x</i></code>".</p>
 * <p>This class consists of the properties of multiple different entities from our domain. For representing a graph out
 * of a heterogeneous graph (of this domain) in frontend logic.</p>
 *
 * @param backupRoot            Not <code><b>null</b></code> only if <code>type</code> is <code>BACKUP_CONFIGURATION</code>
 * @param backupConfigurationId Not <code><b>null</b></code> only if <code>type</code> is
 *                              <code>BACKUP_EXECUTION</code>
 */
public record BackupEntityView(@NotNull
                               @JsonProperty UUID id,

                               @NotNull
                               @JsonProperty Type type,

                               @JsonProperty
                               @Nullable
                               String name,

                               @JsonProperty
                               @Nullable
                               String backupRoot,

                               @JsonProperty
                               @Nullable
                               Long friend,

                               @JsonProperty
                               @Nullable
                               UUID backupConfigurationId,

                               @JsonProperty
                               @Nullable
                               LocalDateTime startedTime,

                               @JsonProperty
                               @Nullable
                               LocalDateTime finishedTime,

                               @JsonProperty
                               @Nullable
                               UUID rootFolderId,

                               @ActualValueIsImmutable
                               @JsonProperty
                               @Nullable
                               List<UUID> children,

                               @JsonProperty
                               @Nullable
                               Long lastModified,

                               @JsonProperty
                               @Nullable
                               Long size,

                               @JsonProperty
                               @Nullable
                               String target) {
    // Only id and type are marked not null. Which other components are filled depends on type, as
    // described above.
    @NotNull
    @JsonProperty
    public UUID id() {
        return id;
    }

    @NotNull
    @JsonProperty
    public Type type() {
        return type;
    }

    @JsonProperty
    @Nullable
    public String name() {
        return name;
    }

    @JsonProperty
    @Nullable
    public String backupRoot() {
        return backupRoot;
    }

    @JsonProperty
    @Nullable
    public Long friend() {
        return friend;
    }

    @JsonProperty
    @Nullable
    public UUID backupConfigurationId() {
        return backupConfigurationId;
    }

    @JsonProperty
    @Nullable
    public LocalDateTime startedTime() {
        return startedTime;
    }

    @JsonProperty
    @Nullable
    public LocalDateTime finishedTime() {
        return finishedTime;
    }

    @JsonProperty
    @Nullable
    public UUID rootFolderId() {
        return rootFolderId;
    }

    @JsonProperty
    @Nullable
    public List<UUID> children() {
        // Returned as stored, without a copy.
        return children;
    }

    @JsonProperty
    @Nullable
    public Long lastModified() {
        return lastModified;
    }

    @JsonProperty
    @Nullable
    public Long size() {
        return size;
    }

    @JsonProperty
    @Nullable
    public String target() {
        return target;
    }

    // Given its own schema name, because the simple name Type alone would be ambiguous in the
    // generated OpenAPI document.
    @Schema(name = "BackupEntityViewType")
    public enum Type {
        /**
         * Constants go to JSON by name, so adding or renaming one changes the values clients must
         * accept.
         */
        BACKUP_CONFIGURATION,
        BACKUP_EXECUTION,
        FOLDER,
        FILE,
        SYMLINK
    }
}
