/*
 * Contract for backup entries that expose a UUID and a name.
 */
package ch.jaldania.client.services.entities.backup;

import java.util.UUID;

public interface BackupItem {
    UUID getId();

    String getName();
}
