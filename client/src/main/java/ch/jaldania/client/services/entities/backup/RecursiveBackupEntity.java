package ch.jaldania.client.services.entities.backup;

import java.util.Collection;
import java.util.UUID;

/**
 * An entity that refers to other entities using their {@link UUID}.
 */
public interface RecursiveBackupEntity {

    /**
     * Gets the 'children' of this entity.
     * @return the direct children of this entity
     */
    Collection<UUID> getChildren();
}
