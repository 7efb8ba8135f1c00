/*
 * Returns the package of this class itself as a string, so moving or renaming the package keeps
 * the scan pointed at wherever the entities actually live.
 */
package ch.jaldania.common.clients.db.entities;

/**
 * Names the package scanned for the entities of the local item cache database.
 */
public final class EntitiesPackage {

    private EntitiesPackage() {
    }

    /**
     * Every {@code @Entity} in this package (and below) becomes a table of each local cache
     * database, so only the cache's entities live here.
     */
    public static String getPackage() {
        return EntitiesPackage.class.getPackageName();
    }
}
