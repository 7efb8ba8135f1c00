/*
 * JSON view telling whether the directory for friends' backups is available, together with that
 * directory's path as a string.
 */
package ch.jaldania.client.viewmodels;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import org.eclipse.microprofile.openapi.annotations.media.Schema;

@Schema(description = "Availability of the directory where the backups of friends are being stored")
public record StorageStatusView(
        @JsonProperty("available")
        boolean available,
        @JsonProperty("backupPath")
        @NotNull
        String backupPath
) {}
