/*
 * Converts between the UTC local date-times kept in storage and times in the system's zone.
 */
package ch.jaldania.common.services;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

/**
 * Times stored in the database are local date-times in UTC.
 */
public final class DatabaseTimeHelper {

    /**
     * Placeholder until the actual value is loaded.
     */
    public static final LocalDateTime NULL_DATE_TIME = LocalDateTime.of(1970, 1, 1, 0, 0);

    private DatabaseTimeHelper() {
    }

    /**
     * The current time in UTC.
     */
    public static LocalDateTime now() {
        // Uses the UTC clock rather than the system zone, so stored values are comparable across
        // computers.
        return LocalDateTime.now(ZoneOffset.UTC);
    }

    /**
     * Turns a stored UTC time into the same instant in the system's time zone.
     */
    public static ZonedDateTime map(final LocalDateTime storedTime) {
        // For example, a stored 10:00 becomes 12:00 in a system zone at UTC+2, with the same
        // instant.
        return storedTime.atZone(ZoneOffset.UTC).withZoneSameInstant(ZoneId.systemDefault());
    }
}
