/*
 * Lets the logged-in client read and change its friendships, with one instance built per login by
 * the nested Factory from application-wide beans plus the login-scoped token, user, event history
 * and injector. Every lookup fetches the full friendship list from the connector again and filters
 * it in memory, so results reflect the server at call time. The constructor registers a
 * friend-change callback that copies confirmed friends' public keys into local storage. Only when
 * the auto-approve-friends.for system property is set does it also register a callback that
 * approves pending friends and schedules their removal. Adding and deleting friends call the
 * server and record a history event, and deletion first notifies every FriendDeletionObserver
 * found by a package scan.
 */
package ch.jaldania.client.services.connectors.server;

import ch.jaldania.client.services.connectors.server.implementations.FriendshipServerConnector;
import ch.jaldania.client.services.db.EventHistoryStorage;
import ch.jaldania.client.services.db.PublicKeysStorage;
import ch.jaldania.client.services.entities.history.EventInHistory;
import ch.jaldania.client.services.helpers.ErrorLoggingRunnable;
import ch.jaldania.client.services.helpers.FindClassesHelper;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;
import ch.jaldania.client.services.i18n.Translations;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.client.services.state.login.LoggedInUser;
import ch.jaldania.client.services.state.login.ServerAuthenticationToken;
import ch.jaldania.common.models.user.FriendLink;
import ch.jaldania.common.models.user.Friendship;
import ch.jaldania.common.models.user.User;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FriendService {
	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private final FriendshipServerConnector friendshipServerConnector;
	/**
	 * listFriendships and onFriendChanged receive the token object itself, while findFriend and
	 * every write call receive get(), which is read at the moment of each call.
	 */
	private final ServerAuthenticationToken serverAuthenticationToken;
	private final LoggedInUser loggedInUser;
	private final EventHistoryStorage eventHistoryStorage;
	private final Translations translations;
	private final LoggedInInjector injector;
	private final PublicKeysStorage publicKeysStorage;

	/** This constructor is used by {@link Factory}, not to be called directly */
	FriendService(final FriendshipServerConnector friendshipServerConnector,
	              final ShutdownService shutdownService,
	              final ServerAuthenticationToken serverAuthenticationToken,
	              final LoggedInUser loggedInUser,
	              final EventHistoryStorage eventHistoryStorage,
	              final Translations translations,
	              final LoggedInInjector injector,
	              final PublicKeysStorage publicKeysStorage) {
		this.friendshipServerConnector = friendshipServerConnector;
		this.serverAuthenticationToken = serverAuthenticationToken;
		this.loggedInUser = loggedInUser;
		this.eventHistoryStorage = eventHistoryStorage;
		this.translations = translations;
		this.injector = injector;
		this.publicKeysStorage = publicKeysStorage;
		// Called before the key-storing callback is registered, so in auto-approve mode its
		// listener is registered first. The constructor stores no keys itself; they are first
		// stored when the connector reports a change.
		startAutoApprovingFriends(friendshipServerConnector, shutdownService, serverAuthenticationToken);
		friendshipServerConnector.onFriendChanged(serverAuthenticationToken, new ErrorLoggingRunnable(this::storeConfirmedFriendsPublicKeys)); // Register to store friends' public keys when they change
	}

	/**
	 * The property is parsed as an ISO-8601 duration, e.g. PT10M is ten minutes. If it is absent
	 * nothing is registered. A malformed value throws DateTimeParseException out of the
	 * constructor.
	 */
	private void startAutoApprovingFriends(
			final FriendshipServerConnector friendshipServerConnector,
			final ShutdownService shutdownService,
			final ServerAuthenticationToken serverAuthenticationToken) {
		Optional
				.ofNullable(System.getProperty("auto-approve-friends.for", null))
				.map(Duration::parse)
				.ifPresent(approvalDuration -> {
					logger.info("Auto-approving friends for {}", approvalDuration);
					// The scheduler exists only in auto-approve mode and is handed to
					// ShutdownService so that it is stopped when the client shuts down.
					final var scheduledExecutor = ThreadPoolHelper.newScheduler("friend-auto-approver");
					shutdownService.onShutdown(scheduledExecutor::shutdown);
					friendshipServerConnector.onFriendChanged(serverAuthenticationToken, () -> {
						logger.debug("Friends changed, checking for auto-approving friends");
						// Every change notification lists the friendships again; each one not yet
						// confirmed yields the other user, who is approved through addFriend.
						getSomeFriends(Predicate.not(Friendship::isConfirmed))
								.forEach(friend -> {
									logger.info("Auto-approving friend: {}", friend.getMail());
									friendshipServerConnector.addFriend(friend, serverAuthenticationToken.get());
									// Optional per-friend limit from auto-approve-friends.mb,
									// multiplied by decimal factors: 50 is passed as 50 * 1000 *
									// 1000 = 50,000,000. A non-numeric value throws
									// NumberFormatException inside the callback.
									Optional.ofNullable(System.getProperty("auto-approve-friends.mb", null))
											.map(Long::parseLong)
											.ifPresent(mb -> {
												logger.info("Setting limit for friend: {} to {}MB", friend.getMail(), mb);
												friendshipServerConnector.setStorageLimit(friend, mb * 1000L * 1000L, serverAuthenticationToken.get());
											});
									// Each approval schedules a single deletion after the
									// configured duration, e.g. PT1H gives toMillis() = 3,600,000
									// ms.
									scheduledExecutor.schedule(new ErrorLoggingRunnable(() -> {
										logger.info("Automatically removing friend: {}", friend.getMail());
										friendshipServerConnector.deleteFriend(friend, serverAuthenticationToken.get());
									}), approvalDuration.toMillis(), TimeUnit.MILLISECONDS);
								});
					});
				});
	}

	/**
	 * Find a friend with given ID
	 *
	 * @param friendId the ID of the friend to find
	 * @return the friend with given ID or empty {@link Optional} if not found
	 */
	public Optional<User> findFriend(final long friendId) {
		// Both ends of every link are checked, so any user in any link with that id matches,
		// including the logged-in user when friendId is their own id. If several match, findAny
		// returns one of them.
		return friendshipServerConnector
				.listFriendships(serverAuthenticationToken)
				.stream()
				.flatMap(friendship -> friendship.getLinks().stream())
				.flatMap(friendLink -> Stream.of(friendLink.getTo(), friendLink.getFrom()))
				.filter(user -> user.getId() == friendId)
				.findAny();
	}

	/**
	 * Unlike findFriend, only the target end of each link is compared, so a link that merely
	 * starts at friendId is not returned.
	 */
	public Optional<FriendLink> findFriendLink(final long friendId) {
		return friendshipServerConnector
				.listFriendships(serverAuthenticationToken)
				.stream()
				.flatMap(friendship -> friendship.getLinks().stream())
				.filter(friendLink -> friendLink.getTo().getId() == friendId)
				.findAny();
	}

	/**
	 * A friendship matches if any of its links joins friendId and the logged-in user in either
	 * direction. Because && binds tighter than ||, the condition reads (from = friend and to = me)
	 * or (to = friend and from = me).
	 */
	public Optional<Friendship> findFriendship(final long friendId) {
		final var thisUser = loggedInUser.getId();
		return friendshipServerConnector
				.listFriendships(serverAuthenticationToken)
				.stream()
				.filter(friendship -> friendship
						.getLinks()
						.stream()
						.anyMatch(friendLink -> friendLink.getFrom().getId() == friendId && friendLink.getTo().getId() == thisUser ||
								friendLink.getTo().getId() == friendId && friendLink.getFrom().getId() == thisUser))
				.findAny();
	}

	/**
	 * Includes unconfirmed friendships, both pending and invited, unlike getConfirmedFriends.
	 */
	public List<User> getFriends() {
		return getSomeFriends(friendship -> true);
	}

	public List<User> getConfirmedFriends() {
		return getSomeFriends(Friendship::isConfirmed);
	}

	@VisibleForTesting
	void storeConfirmedFriendsPublicKeys() {
		// Runs on each friend-change notification; unconfirmed friends are skipped.
		getConfirmedFriends().forEach(this::storePublicKeyFromServer);
	}

	private void storePublicKeyFromServer(final User friend) {
		final var serverPublicKey = friend.getPublicKey();
		final var signingStrategy = friend.getSigningStrategy();
		// The key is stored only when both the key and the signing strategy are present; a user
		// lacking either is skipped without notice.
		if (serverPublicKey.isPresent() && signingStrategy.isPresent()) {
			publicKeysStorage.addIfDifferent(friend.toUserInfo(), signingStrategy.get(), serverPublicKey.get());
		}
	}

	/**
	 * Each selected friendship is mapped to its member other than the logged-in user, giving one
	 * user per friendship; loggedInUser.get() is read for each element.
	 */
	private List<User> getSomeFriends(final Predicate<Friendship> friendshipSelector) {
		return friendshipServerConnector
				.listFriendships(serverAuthenticationToken)
				.stream()
				.filter(friendshipSelector)
				.map(friendship -> friendship.getOtherThan(loggedInUser.get()))
				.toList();
	}

	/** If the given mail address is a known user, this user will be added as a friend. Otherwise, an invite with the plain-text mail address will be saved. */
	public Optional<Friendship> addFriend(final String mail) {
		// The mail lookup decides the branch. A known user is linked at once and a history event
		// is written. An unknown address is stored as an invite, which returns an empty Optional
		// and writes no history event.
		final var friend = friendshipServerConnector.findFriend(mail, serverAuthenticationToken.get());
		if (friend.isPresent()) {
			// Friend already exists on server, add in friend circle
			final var friendship = friendshipServerConnector.addFriend(friend.get(), serverAuthenticationToken.get());
			addEventInHistory(eventHistoryStorage, translations.get("friendAddedEventTitle"), friend.get());
			return Optional.of(friendship);
		} else {
			// Friend not yet on server, save mail for inviting him when he connects
			friendshipServerConnector.inviteFriend(mail, serverAuthenticationToken.get());
			return Optional.empty();
		}
	}

	/**
	 * Both friend events are recorded with null as the third EventInHistory argument.
	 */
	private static void addEventInHistory(final EventHistoryStorage eventHistoryStorage, final String message, final User friend) {
		eventHistoryStorage.add(new EventInHistory(message, friend.toUserInfo(), null));
	}

	public void deleteFriend(final User friend) {
		// Observers run first, so if one throws, neither the server deletion nor the history entry
		// happens.
		prepareFriendDeletion(friend);
		friendshipServerConnector.deleteFriend(friend, serverAuthenticationToken.get());
		addEventInHistory(eventHistoryStorage, translations.get("friendRemovedEventTitle"), friend);
	}

	private void prepareFriendDeletion(final User friend) {
		// The package is scanned on every deletion. Each found class is instantiated through the
		// login-scoped injector and then given the friend and that injector.
		getFriendDeletionObservers()
				.stream()
				.map(injector::getInstance)
				.forEach(observer -> observer.beforeFriendDeletion(friend, injector));
	}

	@VisibleForTesting
	static List<Class<? extends FriendDeletionObserver>> getFriendDeletionObservers() {
		// Only implementations found under the package "ch.jaldania.client.services" are
		// notified.
		return FindClassesHelper.getClassesImplementing(FriendDeletionObserver.class, "ch.jaldania.client.services");
	}

	/**
	 * Implementations are discovered by the package scan in getFriendDeletionObservers rather than
	 * registered, and must be obtainable from LoggedInInjector.
	 */
	public interface FriendDeletionObserver {
		void beforeFriendDeletion(User friend, LoggedInInjector injector);
	}

	/**
	 * Application-wide dependencies arrive by injection; login-bound ones are taken from
	 * PreRequiredTypes when build is called.
	 */
	@Dependent
	public static class Factory implements LoggedInObjectFactory<FriendService> {
		private final FriendshipServerConnector friendshipServerConnector;
		private final ShutdownService shutdownService;
		private final Translations translations;
		private final PublicKeysStorage publicKeysStorage;

		@Inject
		public Factory(final FriendshipServerConnector friendshipServerConnector,
		               final ShutdownService shutdownService,
		               final Translations translations,
		               final PublicKeysStorage publicKeysStorage) {
			this.friendshipServerConnector = friendshipServerConnector;
			this.shutdownService = shutdownService;
			this.translations = translations;
			this.publicKeysStorage = publicKeysStorage;
		}

		@Override
		public Set<Class<?>> getPreRequiredTypes() {
			// Must list each type that build fetches with getRequiredType; the four listed here
			// match the four fetched.
			return Set.of(ServerAuthenticationToken.class, LoggedInUser.class, EventHistoryStorage.class, LoggedInInjector.class);
		}

		@Override
		public FriendService build(final PreRequiredTypes preRequiredTypes) {
			// Each build runs the constructor, which registers new friend-change callbacks on the
			// shared connector.
			return new FriendService(friendshipServerConnector,
					shutdownService,
					preRequiredTypes.getRequiredType(ServerAuthenticationToken.class),
					preRequiredTypes.getRequiredType(LoggedInUser.class),
					preRequiredTypes.getRequiredType(EventHistoryStorage.class),
					translations,
					preRequiredTypes.getRequiredType(LoggedInInjector.class),
					publicKeysStorage);
		}
	}
}
