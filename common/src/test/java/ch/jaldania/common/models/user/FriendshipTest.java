/*
 * Checks how a Friendship reads from each member's side: with one link it is an unconfirmed
 * request, and with links in both directions it is confirmed. A FriendLink built as (id, from, to,
 * limit) is the outgoing link of its from-user and the incoming link of its to-user, and
 * getOtherThan returns the member who is not the one asked about. Lookups take the user's
 * toUserInfo rather than the full User.
 */
package ch.jaldania.common.models.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * The direction rules of a friendship as seen from either user.
 */
class FriendshipTest {

    private static final User ME = user(1, "me@example.org");
    private static final User FRIEND = user(2, "friend@example.org");
    /** The friend may store 100 bytes on my computer. */
    private static final FriendLink MINE = new FriendLink(10, ME, FRIEND, 100);
    /** I may store 200 bytes on the friend's computer. */
    private static final FriendLink THEIRS = new FriendLink(11, FRIEND, ME, 200);

    @Test
    void requestWithOneLinkIsOutgoingForRequesterAndIncomingForFriend() {
        // A single link from ME to FRIEND, so only ME has acted.
        var request = new Friendship(5, List.of(MINE));

        assertFalse(request.isConfirmed());
        assertEquals(FRIEND, request.getOtherThan(ME.toUserInfo()));
        assertEquals(ME, request.getOtherThan(FRIEND.toUserInfo()));
        assertEquals(Optional.of(MINE), request.getOutgoingLink(ME.toUserInfo()));
        assertEquals(Optional.empty(), request.getIncomingLink(ME.toUserInfo()));
        assertEquals(Optional.of(MINE), request.getIncomingLink(FRIEND.toUserInfo()));
        assertEquals(Optional.empty(), request.getOutgoingLink(FRIEND.toUserInfo()));
    }

    @Test
    void linksInBothDirectionsConfirmAndCarryEachSidesLimit() {
        // THEIRS is listed first, yet the assertions below still expect MINE as ME's outgoing
        // link. Direction therefore comes from each link's ends, not from its position in the
        // list.
        var friendship = new Friendship(5, List.of(THEIRS, MINE));

        assertTrue(friendship.isConfirmed());
        assertEquals(FRIEND, friendship.getOtherThan(ME.toUserInfo()));
        // what the friend may store on my computer, and what I may store on the friend's
        assertEquals(100, friendship.getOutgoingLink(ME.toUserInfo()).orElseThrow().getStorageLimit());
        // ME's incoming link is THEIRS, from FRIEND to ME, with limit 200. The friend's two lines
        // below mirror ME's two lines above.
        assertEquals(200, friendship.getIncomingLink(ME.toUserInfo()).orElseThrow().getStorageLimit());
        assertEquals(200, friendship.getOutgoingLink(FRIEND.toUserInfo()).orElseThrow().getStorageLimit());
        assertEquals(100, friendship.getIncomingLink(FRIEND.toUserInfo()).orElseThrow().getStorageLimit());
    }

    /**
     * Only the id and mail vary. Empty addresses, the two nulls and a NEVER letterbox preference
     * are enough for these tests.
     */
    private static User user(final long id, final String mail) {
        return new User(id, mail, List.of(), ZonedDateTime.now(), null, null, new LetterboxPreference(LetterboxPreference.Level.NEVER));
    }
}
