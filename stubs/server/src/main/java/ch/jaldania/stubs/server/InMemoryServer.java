// Stand-in for the central server: a small in-memory replacement so the daemon's jobs can run.
package ch.jaldania.stubs.server;

import ch.jaldania.common.interfaces.ApplicationServiceInterface;
import ch.jaldania.common.interfaces.FriendshipServerInterface;
import ch.jaldania.common.interfaces.TestServerInterface;
import ch.jaldania.common.interfaces.UserServerInterface;
import ch.jaldania.common.models.optionals.OptionalByteArray;
import ch.jaldania.common.models.optionals.OptionalString;
import ch.jaldania.common.models.user.FriendLink;
import ch.jaldania.common.models.user.Friendship;
import ch.jaldania.common.models.user.LetterboxPreference;
import ch.jaldania.common.models.user.SupportedLanguage;
import ch.jaldania.common.models.user.User;
import ch.jaldania.common.models.user.UserInfo;
import ch.jaldania.common.services.Constants;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The central server's calls, in memory: accounts and their tokens, ciphering data and public
 * keys, friendships with their links and storage limits, invitations, reported addresses,
 * feedback, and which letterboxes exist. All state is guarded by this object's monitor; the long
 * polls wait on it and every change wakes them.
 */
final class InMemoryServer implements UserServerInterface, FriendshipServerInterface, ApplicationServiceInterface, TestServerInterface {

    /**
     * The storage limit of a new link: 10 GB.
     */
    private static final long DEFAULT_STORAGE_LIMIT = 10L * 1000 * 1000 * 1000;
    /**
     * The addresses' time of a user who never reported any.
     */
    private static final ZonedDateTime NEVER_REPORTED = Instant.EPOCH.atZone(ZoneOffset.UTC);
    private static final LetterboxPreference DEFAULT_LETTERBOX_PREFERENCE = new LetterboxPreference(LetterboxPreference.Level.FORCE_SEND);

    private final LetterboxRelay letterboxRelay;
    private final SecureRandom random = new SecureRandom();
    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Long> userIdsByToken = new HashMap<>();
    private final List<FriendshipEntry> friendships = new ArrayList<>();
    /**
     * The last answer of listWhenChanged to each token.
     */
    private final Map<String, List<Friendship>> lastListAnswers = new HashMap<>();
    private final List<Invitation> invitations = new ArrayList<>();
    private final List<String> feedbacks = new ArrayList<>();
    /**
     * Ids of users, friendships and links come from this one counter.
     */
    private long lastId = 0;

    InMemoryServer(final LetterboxRelay letterboxRelay) {
        this.letterboxRelay = letterboxRelay;
    }

    // UserServerInterface

    @Override
    public OptionalString createUser3(final String mail, final char[] password, final String appVersion) {
        throw new UnsupportedOperationException("Legacy method, use createUser5");
    }

    @Override
    public OptionalString createUser4(final String mail, final char[] password, final String appVersion, final SupportedLanguage language) {
        throw new UnsupportedOperationException("Legacy method, use createUser5");
    }

    @Override
    public synchronized Optional<String> createUser5(final String mail, final char[] password, final String appVersion, final SupportedLanguage language) {
        if (findAccount(mail).isPresent()) {
            return Optional.empty();
        }
        var account = new Account(++lastId, mail, new String(password), language);
        accounts.put(account.id, account);
        return Optional.of(newToken(account));
    }

    @Override
    public synchronized void deleteUser(final String authenticationToken) {
        long me = getUserId(authenticationToken);
        accounts.remove(me);
        userIdsByToken.values().removeIf(userId -> userId == me);
        lastListAnswers.keySet().retainAll(userIdsByToken.keySet());
        List.copyOf(friendships).stream()
                .filter(friendship -> friendship.involves(me))
                .forEach(this::remove);
        changed();
    }

    @Override
    public OptionalString login3(final String mail, final char[] password, final String appVersion) {
        throw new UnsupportedOperationException("Legacy method, use login5");
    }

    @Override
    public OptionalString login4(final String mail, final char[] password, final String appVersion, final SupportedLanguage language) {
        throw new UnsupportedOperationException("Legacy method, use login5");
    }

    @Override
    public synchronized Optional<String> login5(final String mail, final char[] password, final String appVersion, final SupportedLanguage language) {
        return findAccount(mail, password).map(account -> {
            account.language = language;
            return newToken(account);
        });
    }

    @Override
    public synchronized void setLanguage(final String authenticationToken, final SupportedLanguage language) {
        getAccount(authenticationToken).language = language;
    }

    @Override
    public synchronized LetterboxPreference getLetterboxPreference(final String authenticationToken) {
        return getAccount(authenticationToken).letterboxPreference;
    }

    @Override
    public synchronized void setLetterboxPreference(final String authenticationToken, final LetterboxPreference letterboxPreference) {
        getAccount(authenticationToken).letterboxPreference = letterboxPreference;
        changed();
    }

    @Override
    public synchronized UserInfo getCurrentUser(final String authenticationToken) {
        var account = getAccount(authenticationToken);
        return new UserInfo(account.id, account.mail);
    }

    @Override
    public synchronized void setCypheringDataAndPublicKey(final byte[] cypheringData, final byte signingStrategy, final byte[] publicKey, final String authenticationToken) {
        var account = getAccount(authenticationToken);
        account.cypheringData = cypheringData.clone();
        account.signingStrategy = signingStrategy;
        account.publicKey = publicKey.clone();
        changed();
    }

    @Override
    public OptionalByteArray getCypheringData(final String mail, final char[] password) {
        throw new UnsupportedOperationException("Legacy method, use getCypheringData2");
    }

    @Override
    public synchronized Optional<byte[]> getCypheringData2(final String mail, final char[] password) {
        return findAccount(mail, password)
                .flatMap(account -> Optional.ofNullable(account.cypheringData))
                .map(byte[]::clone);
    }

    // FriendshipServerInterface

    @Override
    public synchronized Optional<User> findFriend(final String mail, final String authenticationToken) {
        getUserId(authenticationToken);
        return findAccount(mail).map(Account::toUser);
    }

    @Override
    public synchronized Optional<User> getFriend(final long id, final String authenticationToken) {
        getUserId(authenticationToken);
        return Optional.ofNullable(accounts.get(id)).map(Account::toUser);
    }

    /**
     * Creates my link to that user, in the friendship of the two, which is created if there is
     * none. Once both have added each other, the friendship is confirmed.
     */
    @Override
    public synchronized Friendship addFriend(final User user, final String authenticationToken) {
        long me = getUserId(authenticationToken);
        if (!accounts.containsKey(user.getId()) || user.getId() == me) {
            throw new IllegalArgumentException("Cannot add user " + user.getId() + " as a friend");
        }
        var friendship = findFriendship(me, user.getId()).orElseGet(() -> {
            var created = new FriendshipEntry(++lastId);
            friendships.add(created);
            return created;
        });
        if (friendship.findLinkFrom(me).isEmpty()) {
            friendship.links.add(new Link(++lastId, me, user.getId(), DEFAULT_STORAGE_LIMIT));
        }
        changed();
        return friendship.toFriendship();
    }

    @Override
    public synchronized Friendship[] list(final String authenticationToken) {
        return getFriendships(getUserId(authenticationToken)).toArray(Friendship[]::new);
    }

    /**
     * Answers at once on a token's first call; later, as soon as the token's friendships (with
     * their users' addresses, keys and preferences) differ from the last answer, or after
     * MAX_CONNECTION_DURATION.
     */
    @Override
    public synchronized Friendship[] listWhenChanged(final String authenticationToken) {
        List<Friendship> lastAnswer = lastListAnswers.get(authenticationToken);
        Supplier<List<Friendship>> current = () -> getFriendships(getUserId(authenticationToken));
        List<Friendship> answer = lastAnswer == null
                ? current.get()
                : awaitChange(current, friendshipList -> !friendshipList.equals(lastAnswer));
        lastListAnswers.put(authenticationToken, answer);
        return answer.toArray(Friendship[]::new);
    }

    /**
     * Sets the limit of my link to the friend: the bytes the friend may store on my computer.
     */
    @Override
    public synchronized void setStorageLimit(final User friend, final long limit, final String authenticationToken) {
        long me = getUserId(authenticationToken);
        var link = findFriendship(me, friend.getId())
                .flatMap(friendship -> friendship.findLinkFrom(me))
                .orElseThrow(() -> new IllegalArgumentException("No link to user " + friend.getId()));
        link.storageLimit = limit;
        changed();
    }

    /**
     * Removes the whole friendship with that user, with its letterboxes.
     */
    @Override
    public synchronized void deleteFriend(final User user, final String authenticationToken) {
        findFriendship(getUserId(authenticationToken), user.getId()).ifPresent(this::remove);
        changed();
    }

    @Override
    public OptionalString getLetterboxPostUrl(final long friendId, final String authenticationToken) {
        throw new UnsupportedOperationException("Legacy method, use getLetterboxPostUrl2");
    }

    /**
     * Empty unless the two are confirmed friends.
     */
    @Override
    public synchronized Optional<String> getLetterboxPostUrl2(final long friendId, final String authenticationToken) {
        long me = getUserId(authenticationToken);
        return findFriendship(me, friendId)
                .filter(FriendshipEntry::isConfirmed)
                .map(friendship -> letterboxRelay.getPostUrl(letterboxRelay.getOrCreate(me, friendId)));
    }

    @Override
    public synchronized String[] getLetterboxFetchUrls(final String authenticationToken) {
        return getFetchUrls(getUserId(authenticationToken));
    }

    @Override
    public synchronized String[] getLetterboxFetchUrlsWhenChanged(final String[] knownLetterboxFetchUrls, final String authenticationToken) {
        Set<String> known = Set.copyOf(Arrays.asList(knownLetterboxFetchUrls));
        return awaitChange(() -> getFetchUrls(getUserId(authenticationToken)), urls -> !Set.copyOf(Arrays.asList(urls)).equals(known));
    }

    /**
     * Only records the invitation; no mail is sent.
     */
    @Override
    public synchronized void inviteFriend(final String mail, final String authenticationToken) {
        invitations.add(new Invitation(mail, getUserId(authenticationToken)));
        System.out.println("invitation of " + mail + " recorded (no mail is sent)");
    }

    // ApplicationServiceInterface

    @Override
    public String ping() {
        return "pong";
    }

    @Override
    public synchronized void reportIp(final Collection<String> reportedAddresses, final String authenticationToken) {
        var account = getAccount(authenticationToken);
        List<String> addresses = List.copyOf(reportedAddresses);
        account.addressesUpdatedTime = ZonedDateTime.now(ZoneOffset.UTC);
        // Only new addresses wake the friends' long polls: every daemon reports again after each
        // answer, so a new time alone would make two friends wake each other without end.
        if (!addresses.equals(account.addresses)) {
            account.addresses = addresses;
            changed();
        }
    }

    @Override
    public synchronized void addFeedback(final String feedback) {
        feedbacks.add(feedback);
        System.out.println("feedback: " + feedback);
    }

    // TestServerInterface

    @Override
    public String helloWorld(final String name) {
        return "Hello " + name;
    }

    // Helpers; all are called holding the monitor.

    /**
     * @throws IllegalArgumentException if the token is unknown
     */
    private long getUserId(final String authenticationToken) {
        Long userId = userIdsByToken.get(authenticationToken);
        if (userId == null) {
            throw new IllegalArgumentException("Unknown authentication token");
        }
        return userId;
    }

    private Account getAccount(final String authenticationToken) {
        return accounts.get(getUserId(authenticationToken));
    }

    private Optional<Account> findAccount(final String mail) {
        return accounts.values().stream().filter(account -> account.mail.equals(mail)).findFirst();
    }

    private Optional<Account> findAccount(final String mail, final char[] password) {
        return findAccount(mail).filter(account -> account.passwordHash.equals(new String(password)));
    }

    private String newToken(final Account account) {
        byte[] token = new byte[32];
        random.nextBytes(token);
        String tokenText = HexFormat.of().formatHex(token);
        userIdsByToken.put(tokenText, account.id);
        return tokenText;
    }

    private Optional<FriendshipEntry> findFriendship(final long userId, final long otherUserId) {
        return friendships.stream()
                .filter(friendship -> userId != otherUserId && friendship.involves(userId) && friendship.involves(otherUserId))
                .findFirst();
    }

    private List<Friendship> getFriendships(final long userId) {
        return friendships.stream()
                .filter(friendship -> friendship.involves(userId))
                .map(FriendshipEntry::toFriendship)
                .toList();
    }

    /**
     * The fetch URLs of the boxes addressed to the user: one per confirmed friend.
     */
    private String[] getFetchUrls(final long userId) {
        return friendships.stream()
                .filter(friendship -> friendship.involves(userId) && friendship.isConfirmed())
                .map(friendship -> letterboxRelay.getOrCreate(friendship.getOtherThan(userId), userId))
                .map(letterboxRelay::getFetchUrl)
                .toArray(String[]::new);
    }

    private void remove(final FriendshipEntry friendship) {
        friendships.remove(friendship);
        friendship.links.forEach(link -> letterboxRelay.removeBetween(link.fromId, link.toId));
    }

    private void changed() {
        notifyAll();
    }

    /**
     * Waits until the current value has changed or MAX_CONNECTION_DURATION has passed, and returns
     * the current value.
     */
    private <T> T awaitChange(final Supplier<T> current, final Predicate<T> hasChanged) {
        long deadline = System.nanoTime() + Constants.MAX_CONNECTION_DURATION.toNanos();
        T value = current.get();
        try {
            while (!hasChanged.test(value)) {
                long remainingMillis = (deadline - System.nanoTime()) / 1_000_000;
                if (remainingMillis <= 0) {
                    break;
                }
                wait(remainingMillis);
                value = current.get();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return value;
    }

    /**
     * A user's account with everything the server keeps about the user.
     */
    private static final class Account {
        private final long id;
        private final String mail;
        private final String passwordHash;
        private SupportedLanguage language;
        private LetterboxPreference letterboxPreference = DEFAULT_LETTERBOX_PREFERENCE;
        private List<String> addresses = List.of();
        private ZonedDateTime addressesUpdatedTime = NEVER_REPORTED;
        private byte[] cypheringData = null;
        private byte[] publicKey = null;
        private Byte signingStrategy = null;

        private Account(final long id, final String mail, final String passwordHash, final SupportedLanguage language) {
            this.id = id;
            this.mail = mail;
            this.passwordHash = passwordHash;
            this.language = language;
        }

        private User toUser() {
            return new User(id, mail, addresses, addressesUpdatedTime, publicKey, signingStrategy, letterboxPreference);
        }
    }

    /**
     * A friendship between two users: the links the two have made, in the order they made them.
     */
    private final class FriendshipEntry {
        private final long id;
        private final List<Link> links = new ArrayList<>();

        private FriendshipEntry(final long id) {
            this.id = id;
        }

        private boolean involves(final long userId) {
            return links.stream().anyMatch(link -> link.fromId == userId || link.toId == userId);
        }

        private long getOtherThan(final long userId) {
            Link link = links.getFirst();
            return link.fromId == userId ? link.toId : link.fromId;
        }

        private boolean isConfirmed() {
            return links.size() == 2;
        }

        private Optional<Link> findLinkFrom(final long userId) {
            return links.stream().filter(link -> link.fromId == userId).findFirst();
        }

        private Friendship toFriendship() {
            return new Friendship(id, links.stream()
                    .map(link -> new FriendLink(link.id, accounts.get(link.fromId).toUser(), accounts.get(link.toId).toUser(), link.storageLimit))
                    .toList());
        }
    }

    /**
     * One direction of a friendship: the bytes {@code toId} may store on the computer of
     * {@code fromId}.
     */
    private static final class Link {
        private final long id;
        private final long fromId;
        private final long toId;
        private long storageLimit;

        private Link(final long id, final long fromId, final long toId, final long storageLimit) {
            this.id = id;
            this.fromId = fromId;
            this.toId = toId;
            this.storageLimit = storageLimit;
        }
    }

    /**
     * A recorded invitation of a mail address that has no account.
     */
    private record Invitation(String mail, long invitedBy) {
    }
}
