/*
 * A JPA entity that stores, for each friend, the local time at which the cache was last restored.
 * New rows are created with the current time, and markCacheRestored moves that time forward on an
 * entity that is already managed.
 */
package ch.jaldania.common.clients.db.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.time.LocalDateTime;

/**
 * When the local cache was last restored from a friend's copy.
 */
@Entity
public class CacheUpdateHistory {
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE)
    @SuppressWarnings("UnusedVariable") //used in hibernate
    private final long id;
    /**
     * The friend's id. It is final and has no setter, so it never changes after construction.
     */
    private final long friend;
    /**
     * Local time in the system zone. Not final: it changes on a managed entity and is written by
     * dirty checking.
     */
    private LocalDateTime lastCacheRestore;

    /**
     * Used when JPA instantiates the entity; the values set here are placeholders.
     */
    public CacheUpdateHistory() {
        this.id = -1;
        this.friend = -1;
        this.lastCacheRestore = LocalDateTime.now();
    }

    /**
     * A history whose cache was restored now.
     */
    public CacheUpdateHistory(final long friend) {
        // The id of -1 is only a start value here. The id itself comes from the sequence
        // generator.
        this.id = -1;
        this.friend = friend;
        this.lastCacheRestore = LocalDateTime.now();
    }

    public void markCacheRestored() {
        // LocalDateTime.now() uses the system clock in the default zone.
        lastCacheRestore = LocalDateTime.now();
    }

    public LocalDateTime getLastCacheRestore() {
        return lastCacheRestore;
    }

    @Override
    public String toString() {
        return "CacheUpdateHistory{" +
                "id=" + id +
                ", friend=" + friend +
                ", lastCacheRestore=" + lastCacheRestore +
                '}';
    }
}
