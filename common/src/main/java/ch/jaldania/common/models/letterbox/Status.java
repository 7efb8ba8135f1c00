/*
 * Holds a recipient's online flag and last fetch time, with a shorter constructor for when the
 * time is unknown.
 */
package ch.jaldania.common.models.letterbox;

import java.time.OffsetDateTime;

/**
 * The answer of a letterbox's status URL: whether the recipient is fetching letters.
 *
 * @param isOnline true while the recipient fetches, or fetched recently
 * @param lastSeen when the recipient last fetched; null if never
 */
public record Status(boolean isOnline, OffsetDateTime lastSeen) {

    /**
     * A status without a last-seen time, for example the offline fallback.
     */
    public Status(final boolean isOnline) {
        // Passes null as lastSeen, the same value as a recipient who never fetched.
        this(isOnline, null);
    }
}
