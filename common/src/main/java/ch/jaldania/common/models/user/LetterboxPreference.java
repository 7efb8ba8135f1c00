/*
 * Wraps a single Level and combines two users' preferences into the one the letterbox may act on.
 * Levels are ordered by their declaration order, so a new level must be placed by how restrictive
 * it is.
 */
package ch.jaldania.common.models.user;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * How far a user allows the server's letterbox to carry messages to and from friends while the two
 * clients are not connected directly. Immutable.
 */
public final class LetterboxPreference {

    /**
     * The levels, from the most restrictive to the least restrictive.
     */
    public enum Level {
        /** The letterbox is never used. */
        NEVER(false),
        /** Messages that must arrive may be force sent through the letterbox. */
        FORCE_SEND(true);

        private final boolean forceSend;

        Level(final boolean forceSend) {
            this.forceSend = forceSend;
        }

        public boolean canForceSend() {
            return forceSend;
        }
    }

    @JsonProperty("level")
    private final Level level;

    @JsonCreator
    public LetterboxPreference(@JsonProperty("level") final Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    /**
     * The letterbox carries messages between two users only as far as both allow it, so the result
     * has the more restrictive of the two levels.
     */
    public LetterboxPreference mergeWithFriend(final LetterboxPreference friend) {
        // compareTo follows declaration order, NEVER before FORCE_SEND. Merging FORCE_SEND with
        // NEVER returns the friend's NEVER object, and with equal levels this instance is
        // returned. A null friend throws.
        return level.compareTo(friend.level) <= 0 ? this : friend;
    }

    @Override
    public boolean equals(final Object o) {
        // Enum constants are single instances, so == compares the levels.
        return o instanceof LetterboxPreference other && level == other.level;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(level);
    }

    @Override
    public String toString() {
        return "LetterboxPreference{level=" + level + '}';
    }
}
