/*
 * Writes each model to bytes with JsonService and parses the bytes back as the value's own runtime
 * class. The result must equal the original and give the same hash code. A user with every field
 * set, a confirmed friendship, a letterbox status with an offset and a bare UserInfo each take
 * this trip through roundTrip and assertRoundTrip.
 */
package ch.jaldania.common.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.jaldania.common.models.letterbox.Status;
import ch.jaldania.common.models.user.FriendLink;
import ch.jaldania.common.models.user.Friendship;
import ch.jaldania.common.models.user.LetterboxPreference;
import ch.jaldania.common.models.user.User;
import ch.jaldania.common.models.user.UserInfo;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The models that cross the wire come back equal, and so with the same hash code, which is the
 * friend list's ETag.
 */
class JsonServiceTest {

    private final JsonService jsonService = JsonService.get();

    @Test
    void modelsRoundTrip() {
        // Every field is set, including two addresses (one an IPv6 literal in brackets), a named
        // time zone and key bytes, so each one must survive the trip.
        var me = new User(1, "me@example.org", List.of("http://192.168.1.2:58300", "http://[fe80::1]:58300"),
                ZonedDateTime.of(2024, 5, 1, 12, 0, 0, 0, ZoneId.of("Europe/Zurich")), new byte[]{1, 2, 3}, (byte) 4,
                new LetterboxPreference(LetterboxPreference.Level.FORCE_SEND));
        var friend = new User(2, "friend@example.org", List.of(), ZonedDateTime.now(ZoneOffset.UTC), null, null,
                new LetterboxPreference(LetterboxPreference.Level.NEVER));
        // Links in both directions, one with limit 0, so the friendship is confirmed and a zero
        // limit must also come back.
        var friendships = new Friendship[]{new Friendship(7, List.of(new FriendLink(8, me, friend, 1000), new FriendLink(9, friend, me, 0)))};

        assertRoundTrip(me);
        // The friendships travel as an array because an array's class keeps its element type for
        // fromJson, while a List's class would not. Arrays compare by identity, so both sides are
        // wrapped in lists before comparing.
        assertRoundTrip(List.of(friendships), List.of(roundTrip(friendships)));
        assertRoundTrip(new Status(true, OffsetDateTime.of(2024, 5, 1, 12, 0, 0, 0, ZoneOffset.ofHours(2))));
        assertRoundTrip(new UserInfo(3, "other@example.org"));
    }

    private void assertRoundTrip(final Object value) {
        assertRoundTrip(value, roundTrip(value));
    }

    private static void assertRoundTrip(final Object expected, final Object actual) {
        assertEquals(expected, actual);
        // This is checked separately, because an equals without a matching hashCode would still
        // pass the line above.
        assertEquals(expected.hashCode(), actual.hashCode());
    }

    @SuppressWarnings("unchecked")
    private <T> T roundTrip(final T value) {
        // The unchecked cast holds because the class is taken from the value itself. orElseThrow
        // fails the test if parsing gives an empty Optional.
        return jsonService.fromJson(jsonService.asBytes(value), (Class<T>) value.getClass()).orElseThrow();
    }
}
