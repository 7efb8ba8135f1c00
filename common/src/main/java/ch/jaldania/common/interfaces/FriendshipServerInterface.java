/*
 * Every call takes the user's authentication token as its last argument, and the single lookups
 * return Optional rather than a special value when nothing matches.
 */
package ch.jaldania.common.interfaces;

import ch.jaldania.common.models.optionals.OptionalString;
import ch.jaldania.common.models.user.Friendship;
import ch.jaldania.common.models.user.User;

import java.util.Optional;

/**
 * Calls of the central server about friends, their friendships and storage limits, and the
 * letterbox URLs.
 */
public interface FriendshipServerInterface {

    Optional<User> findFriend(String mail, String authenticationToken);

    Optional<User> getFriend(long id, String authenticationToken);

    Friendship addFriend(User user, String authenticationToken);

    /**
     * Answers at once; listWhenChanged gives the same array but waits for a change first.
     */
    Friendship[] list(String authenticationToken);

    /**
     * Long poll: answers when the friendships changed, or after MAX_CONNECTION_DURATION.
     */
    Friendship[] listWhenChanged(String authenticationToken);

    void setStorageLimit(User friend, long limit, String authenticationToken);

    void deleteFriend(User user, String authenticationToken);

    /**
     * Legacy version of getLetterboxPostUrl2.
     */
    OptionalString getLetterboxPostUrl(long friendId, String authenticationToken);

    /**
     * Asks the same question as getLetterboxPostUrl, answered with java.util.Optional instead of
     * OptionalString.
     */
    Optional<String> getLetterboxPostUrl2(long friendId, String authenticationToken);

    /**
     * Answers at once; passing the result to getLetterboxFetchUrlsWhenChanged as the known URLs
     * waits for the next change.
     */
    String[] getLetterboxFetchUrls(String authenticationToken);

    /**
     * Long poll: answers when the fetch URLs differ from the known ones, or after
     * MAX_CONNECTION_DURATION.
     */
    String[] getLetterboxFetchUrlsWhenChanged(String[] knownLetterboxFetchUrls, String authenticationToken);

    void inviteFriend(String mail, String authenticationToken);
}
