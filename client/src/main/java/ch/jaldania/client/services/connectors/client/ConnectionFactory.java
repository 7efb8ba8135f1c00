/*
 * Keeps track of the live peer connections for the logged-in user and routes outgoing messages
 * over them. The constructor sets up message handlers, peer authentication, friend discovery and a
 * list of connecting strategies, and each strategy reports new connections back through one shared
 * callback. initConnections re-runs the strategies on a timer, when a friend changes and when
 * storage becomes available. A synchronized sorted set of connections and a per-friend "offline
 * since" map feed sending, reachability and connection quality. awaitConnectionChange returns a
 * future that is completed and replaced on every change, and stop or onLogout tears everything
 * down.
 */
package ch.jaldania.client.services.connectors.client;

import ch.jaldania.architecture.ActualValueIsImmutable;
import ch.jaldania.architecture.ActualValueIsThreadSafe;
import ch.jaldania.architecture.ImmutableList;
import ch.jaldania.architecture.ImmutableMap;
import ch.jaldania.client.services.config.StorageAvailabilityService;
import ch.jaldania.client.services.connectors.client.details.AbstractMessageHandler;
import ch.jaldania.client.services.connectors.client.details.ConnectingStrategy;
import ch.jaldania.client.services.connectors.client.details.Connection;
import ch.jaldania.client.services.connectors.client.details.FriendFinder;
import ch.jaldania.client.services.connectors.client.details.MessageHandlerManager;
import ch.jaldania.client.services.connectors.client.details.MessageSerializer;
import ch.jaldania.client.services.connectors.client.details.NetworkQueue;
import ch.jaldania.client.services.connectors.client.details.NewConnectionHandler;
import ch.jaldania.client.services.connectors.client.details.PeerAuthentication;
import ch.jaldania.client.services.connectors.client.details.connections.PushToServerConnection;
import ch.jaldania.client.services.connectors.client.details.strategies.GetPolledFromClientConnectingStrategy;
import ch.jaldania.client.services.connectors.client.details.strategies.PollFromClientConnectingStrategy;
import ch.jaldania.client.services.connectors.client.details.strategies.PollFromServerConnectingStrategy;
import ch.jaldania.client.services.connectors.client.details.strategies.PushToClientConnectingStrategy;
import ch.jaldania.client.services.connectors.client.details.strategies.PushToServerConnectingStrategy;
import ch.jaldania.client.services.connectors.server.FriendService;
import ch.jaldania.client.services.connectors.server.JoinRepeatedLogging;
import ch.jaldania.client.services.connectors.server.implementations.ApplicationServerConnector;
import ch.jaldania.client.services.connectors.server.implementations.FriendshipServerConnector;
import ch.jaldania.client.services.connectors.server.implementations.UserServerConnector;
import ch.jaldania.client.services.encryption.SigningService;
import ch.jaldania.client.services.helpers.CrowCompletableFuture;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.messages.AbstractMessage;
import ch.jaldania.client.services.messages.AddMetadataAndDataMessage;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.client.services.state.login.LoggedInUser;
import ch.jaldania.client.services.state.login.ServerAuthenticationToken;
import ch.jaldania.client.viewmodels.ConnectionQuality;
import ch.jaldania.common.models.user.User;
import ch.jaldania.common.models.user.UserInfo;
import ch.jaldania.common.services.Constants;
import ch.jaldania.common.services.InjectableHttpClient;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

import java.lang.invoke.MethodHandles;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionFactory implements LoggedInInjector.OnLogout {

	/**
	 * How long handleConnectionClosed waits for another open connection to the same friend to
	 * report contact before it announces a change.
	 */
	private static final int CONNECTION_RECHECK_TIMEOUT_SECONDS = 10;

	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	private final JoinRepeatedLogging joinRepeatedLogging;
	/**
	 * Cleared only by stop; once false, sendAsync reports OK even after a failed attempt, so the
	 * queue is no longer asked to retry.
	 */
	private volatile boolean isOpen = true;
	private final NetworkQueue networkQueue;
	private final MessageSerializer messageSerializer;
	private final FriendService friendService;
	private final FriendshipServerConnector friendshipServerConnector;
	private final UserServerConnector userServerConnector;
	private final ScheduledExecutorService scheduler;
	/**
	 * Static, so all instances share it; it runs initConnections off the calling thread for the
	 * friend-change, storage and letterbox triggers.
	 */
	private static final Executor executor = ThreadPoolHelper.newVirtualThreadExecutor("connection-factory");
	/**
	 * Per instance; forceSend runs its blocking send attempts here so the caller gets a future
	 * back at once.
	 */
	private final ExecutorService forceSendingNetworkExecutor = ThreadPoolHelper.newVirtualThreadExecutor("force-sending-network");
	private final InjectableHttpClient httpClient;
	protected final MessageHandlerManager messageHandlerManager;
	private final GetPolledFromClientConnectingStrategy getPolledFromClientConnectingStrategy;
	private final PeerAuthentication peerAuthentication;
	private final FriendFinder friendFinder;
	private final ImmutableList<ConnectingStrategy> connectingStrategies;
	private final ServerAuthenticationToken serverAuthenticationToken;
	private final StorageAvailabilityService storageAvailabilityService;
	/**
	 * Kept in a field so that stop can remove the same listener instance the constructor
	 * registered.
	 */
	@ActualValueIsImmutable private final Runnable initConnectionsOnStorageAvailable = () -> executor.execute(() -> initConnections("storage available"));
	/**
	 * A TreeSet needs the connections to be comparable; readers iterate over copies, because
	 * iterating a synchronized collection without holding its lock is not safe against concurrent
	 * adds and removes.
	 */
	@ActualValueIsThreadSafe private final Collection<Connection<?>> connections = Collections.synchronizedCollection(new TreeSet<>());
	/**
	 * Maps a friend id to the time its last connection closed; entries are removed on a new
	 * connection or renewed contact, and assumeOffline only counts a friend as offline once 6
	 * seconds have passed.
	 */
	private final ConcurrentHashMap<Long, OffsetDateTime> assumeFriendOfflineSince = new ConcurrentHashMap<>();
	/**
	 * Replaced after each completion, so a caller must call awaitConnectionChange again after it
	 * fires to wait for the next change.
	 */
	private volatile CrowCompletableFuture<Void> connectionObservable = new CrowCompletableFuture<>();


	public ConnectionFactory(LoggedInInjector injector, InjectableHttpClient injectableHttpClient, ShutdownService shutdownService, FriendshipServerConnector friendshipServerConnector, UserServerConnector userServerConnector, ApplicationServerConnector applicationServerConnector, StorageAvailabilityService storageAvailabilityService, JoinRepeatedLogging joinRepeatedLogging) {
		// The public entry point always turns on the periodic connection scheduler.
		this(injector, injectableHttpClient, shutdownService, friendshipServerConnector, userServerConnector, applicationServerConnector, storageAvailabilityService, true, joinRepeatedLogging);
	}

	/**
	 * With initConnection false only the periodic run is skipped; the friend-change and storage
	 * listeners still trigger initConnections.
	 */
	ConnectionFactory(LoggedInInjector injector, InjectableHttpClient injectableHttpClient, ShutdownService shutdownService, FriendshipServerConnector friendshipServerConnector, UserServerConnector userServerConnector, ApplicationServerConnector applicationServerConnector, StorageAvailabilityService storageAvailabilityService, boolean initConnection, JoinRepeatedLogging joinRepeatedLogging) {
		this.networkQueue = injector.getInstance(NetworkQueue.class);
		this.messageSerializer = injector.getInstance(MessageSerializer.class);
		this.friendService = injector.getInstance(FriendService.class);
		this.friendshipServerConnector = friendshipServerConnector;
		this.httpClient = injectableHttpClient;
		this.joinRepeatedLogging = joinRepeatedLogging;
		this.serverAuthenticationToken = injector.getInstance(ServerAuthenticationToken.class);
		this.storageAvailabilityService = storageAvailabilityService;
		this.userServerConnector = userServerConnector;

		var loggedInUser = injector.getInstance(LoggedInUser.class);
		// Must be built before buildConnectingStrategies, which hands messageHandlerManager to
		// several strategies.
		this.messageHandlerManager = new MessageHandlerManager(messageSerializer, getAllMessageHandlers(injector));

		// One callback shared by every strategy, so each connection they open is registered the
		// same way.
		var newConnectionHandler = (NewConnectionHandler) this::handleNewConnection;

		this.peerAuthentication = new PeerAuthentication(injector.getInstance(SigningService.class), friendService, loggedInUser);
		this.getPolledFromClientConnectingStrategy = new GetPolledFromClientConnectingStrategy(newConnectionHandler);
		this.friendFinder = new FriendFinder(this, loggedInUser, peerAuthentication, serverAuthenticationToken, applicationServerConnector, shutdownService);
		// Comes after friendFinder and peerAuthentication are assigned, because the strategies
		// receive those objects.
		this.connectingStrategies = buildConnectingStrategies(serverAuthenticationToken, friendshipServerConnector, newConnectionHandler, loggedInUser, shutdownService);

		this.scheduler = ThreadPoolHelper.newScheduler("connection-factory-scheduler");

		if (initConnection) {
			// Runs at once (delay 0) and then every FriendFinder.INTERVAL; toSeconds drops any
			// fraction of a second.
			scheduler.scheduleAtFixedRate(() -> initConnections("scheduler"), 0, FriendFinder.INTERVAL.toSeconds(), TimeUnit.SECONDS);
		}

		// The listener only queues work on the shared executor, so the connector's callback does
		// not wait for the strategies to initialize.
		friendshipServerConnector.onFriendChanged(serverAuthenticationToken, () -> executor.execute(() -> initConnections("friend changed")));
		storageAvailabilityService.onBecameAvailable(initConnectionsOnStorageAvailable);
	}

	private ImmutableList<ConnectingStrategy> buildConnectingStrategies(ServerAuthenticationToken serverAuthenticationToken, FriendshipServerConnector friendshipServerConnector, NewConnectionHandler newConnectionHandler, LoggedInUser loggedInUser, ShutdownService shutdownService) {
		// The connectingStrategy system property is a comma-separated list of simple class names
		// from the strategies package, for example
		// "PushToClientConnectingStrategy,PollFromClientConnectingStrategy"; blank entries are
		// skipped, and an unknown name makes getClassForName throw, which aborts construction.
		Optional<String> property = Optional.ofNullable(System.getProperty("connectingStrategy"));
		var activatedConnectingStrategies = property
			.map(prop -> Stream.of(prop.split(","))
				.filter(simpleClassName -> !simpleClassName.isBlank())
				.map(simpleClassName -> PollFromServerConnectingStrategy.class.getPackageName() + "." + simpleClassName)
				.map(ConnectionFactory::getClassForName)
				.collect(Collectors.toSet())
			)
			.orElseGet(Set::of);
		// Only a missing property turns on every strategy; a property that is set but empty yields
		// an empty set, leaving just the two strategies that are always added.
		boolean allConnectingStrategies = property.isEmpty();

		List<ConnectingStrategy> connectingStrategies = new ArrayList<>();

		// Added whatever the property says, even when the list does not name it.
		connectingStrategies.add(new PollFromServerConnectingStrategy(messageHandlerManager, serverAuthenticationToken, friendshipServerConnector, shutdownService));

		if (allConnectingStrategies || activatedConnectingStrategies.contains(PushToServerConnectingStrategy.class)) {
			connectingStrategies.add(new PushToServerConnectingStrategy(newConnectionHandler, this, httpClient, friendshipServerConnector, serverAuthenticationToken));
		}

		if (allConnectingStrategies || activatedConnectingStrategies.contains(PushToClientConnectingStrategy.class)) {
			connectingStrategies.add(new PushToClientConnectingStrategy(newConnectionHandler, friendFinder, peerAuthentication, this));
		}

		// When enabled, three separate PollFromClient instances are added, all built from the same
		// arguments.
		if (allConnectingStrategies || activatedConnectingStrategies.contains(PollFromClientConnectingStrategy.class)) {
			connectingStrategies.add(new PollFromClientConnectingStrategy(friendFinder, messageHandlerManager, loggedInUser, peerAuthentication, httpClient));
			connectingStrategies.add(new PollFromClientConnectingStrategy(friendFinder, messageHandlerManager, loggedInUser, peerAuthentication, httpClient));
			connectingStrategies.add(new PollFromClientConnectingStrategy(friendFinder, messageHandlerManager, loggedInUser, peerAuthentication, httpClient));
		}

		// Always added last; it is the same instance that getGetPolledFromClientConnectingStrategy
		// returns.
		connectingStrategies.add(getPolledFromClientConnectingStrategy);

		if (!allConnectingStrategies) {
			logger.info("Activated connecting strategies: " + activatedConnectingStrategies);
		}

		return new ImmutableList<>(connectingStrategies);
	}

	/**
	 * Turns the checked ClassNotFoundException into an unchecked one so this method can serve as a
	 * stream mapping step.
	 */
	private static Class<?> getClassForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			logger.error(className + " is not a full class name", e);
			throw new IllegalArgumentException(className + " is not a full class name", e);
		}
	}

	private ImmutableMap<Class<?>, AbstractMessageHandler<?>> getAllMessageHandlers(LoggedInInjector injector) {
		// This instance is bound before the handlers are created, so any handler that needs
		// ConnectionFactory receives this object while it is still being built.
		injector.bindInstance(ConnectionFactory.class, this);
		// getAllInstances is called with a raw class, so the result needs an unchecked cast to the
		// handler list type.
		List<? extends AbstractMessageHandler<?>> messageHandlers = (List<? extends AbstractMessageHandler<?>>) injector.getAllInstances(AbstractMessageHandler.class);
		// Keys each handler by the message type it reports, which MessageHandlerManager uses to
		// dispatch incoming messages.
		return messageHandlers.stream().collect(ImmutableMap.toImmutableMap(AbstractMessageHandler::getMessageType, Function.identity()));
	}

	/**
	 * Splits greedily in iteration order: an element joins the current chunk unless that would
	 * push the chunk past getMaxJunkSizeInBytes, in which case a new chunk starts. With sizes
	 * 500000, 400000 and 300000, 900000 exceeds 880000, so the result is [500000] then [400000,
	 * 300000]. An empty input gives one empty chunk, and an oversized first element leaves an
	 * empty chunk ahead of it.
	 */
	public <T> List<ArrayList<T>> splitInSendableJunks(Collection<T> list, Function<T, Integer> getSize) {
		List<ArrayList<T>> ret = new ArrayList<>();
		ArrayList<T> currentJunk = new ArrayList<>();
		int currentSize = 0;
		ret.add(currentJunk);
		for (T element : list) {
			int approximateMetadataSize = getSize.apply(element);
			if (currentSize + approximateMetadataSize > getMaxJunkSizeInBytes()) {
				currentJunk = new ArrayList<>();
				currentSize = 0;
				ret.add(currentJunk);
			}
			currentSize += approximateMetadataSize;
			currentJunk.add(element);
		}
		return ret;
	}

	public int getMaxJunkSizeInBytes() {
		// Lower than the 1_100_000-byte limit that serializeMessage enforces on a single message.
		return 880000;
	}

	private void handleNewConnection(Connection<?> connection) {
		// If the connection is already closed, thenRun below calls handleConnectionClosed right
		// away and takes it out of the set again.
		connections.add(connection);
		// A new connection ends any offline assumption for that friend.
		assumeFriendOfflineSince.remove(connection.getFriend());
		connection.awaitClosing().thenRun(() -> handleConnectionClosed(connection));

		// Wakes everyone waiting on awaitConnectionChange.
		markConnectionChange();
	}

	/**
	 * Records the friend as offline from now; whether a change is announced depends on the
	 * friend's other connections.
	 */
	private void handleConnectionClosed(Connection<?> connection) {
		connections.remove(connection);
		assumeFriendOfflineSince.put(connection.getFriend(), OffsetDateTime.now());

		List<Connection<?>> openConnections = getOpenConnectionsFor(connection.getFriend());
		if (openConnections.isEmpty()) {
			// No one else connected anymore
			markConnectionChange();
		} else {
			// Completes as soon as any of the friend's remaining connections reports contact. On
			// success the offline mark is cleared without announcing anything, a timeout after
			// CONNECTION_RECHECK_TIMEOUT_SECONDS announces a change, and any other error is only
			// logged.
			CrowCompletableFuture.anyOf(openConnections.stream().map(Connection::onNewContact))
				.orTimeout(CONNECTION_RECHECK_TIMEOUT_SECONDS, TimeUnit.SECONDS)
				.whenComplete((Void v, @Nullable Throwable throwable) -> {
					// Friend came back online
					if (throwable == null) {
						assumeFriendOfflineSince.remove(connection.getFriend());
					} else if (throwable instanceof TimeoutException) {
						// Friend did not come back online
						markConnectionChange();
					} else {
						logger.error("One connection closed, failed to check the status for another", throwable);
					}
				});
		}
	}

	/**
	 * Completing the current future wakes every waiter before a fresh one is installed; a caller
	 * that asks between these two steps gets the already completed future and returns at once.
	 */
	private void markConnectionChange() {
		connectionObservable.complete(Constants.VOID);
		connectionObservable = new CrowCompletableFuture<>();
	}

	private void initConnections(String reason) {
		// Without available storage nothing is started; the storage listener triggers a new
		// attempt once storage becomes available.
		if (!storageAvailabilityService.isAvailable()) {
			logger.info("Not initializing new connections due to {} because the backup directory is not available", reason);
			return;
		}

		logger.debug("Initializing new connections due to {}", reason);
		// Exceptions are caught here because a task run by scheduleAtFixedRate that throws is
		// never run again.
		try {
			List<User> friends = friendService.getConfirmedFriends();

			// The friend finder is initialized and says hello before the strategies start, since
			// several strategies use it.
			friendFinder.init(friends);
			friendFinder.shoutHello();
			connectingStrategies.forEach(connectingStrategy -> connectingStrategy.init(friends));

		} catch (RuntimeException e) {
			logger.error("Failed to initialize new connections: " + e, e);
		}
	}

	public void reconnectLetterboxes() {
		// Iterates over a copy because closing a connection makes handleConnectionClosed remove it
		// from the set.
		List.copyOf(connections).stream()
			.filter(PushToServerConnection.class::isInstance)
			.forEach(Connection::close);

		// After the letterbox connections are closed, the strategies run again on the shared
		// executor so they can open new ones.
		executor.execute(() -> initConnections("letterbox preference changed"));
	}

	public void submitSend(AbstractMessage message, UserInfo receiver) {
		// The returned stage is dropped, so the caller learns nothing about the outcome.
		sendAsync(message, receiver);
	}

	public CompletionStage<Void> sendAsync(AbstractMessage message, UserInfo receiver) {
		return networkQueue.send(() -> {
			// Each queue attempt sends over open connections with at most 3 tries; returning RETRY
			// leaves the message to the queue for a later attempt.
			boolean sentSuccessfully = trySendNow(message, receiver, 3);
			if (!sentSuccessfully && isOpen) {
				return NetworkQueue.SendResult.RETRY;
			} else {
				return NetworkQueue.SendResult.OK;
			}
		}, receiver);
	}

	public CrowCompletableFuture<Void> forceSend(AbstractMessage message, UserInfo receiver) {
		// Runs outside the network queue; first it tries the open connections, then falls back to
		// pushing straight to the receiver's letterbox.
		return CrowCompletableFuture.runOn(forceSendingNetworkExecutor, () -> {
			var sentSuccessfully = trySendNow(message, receiver, 3);
			if (!sentSuccessfully) {
				var letterboxPostUrl = this.friendshipServerConnector.getLetterboxPostUrl2(receiver.id(), serverAuthenticationToken.get());
				// No letterbox URL means the receiver is not a friend; the case is only logged and
				// the task ends without an error.
				if (letterboxPostUrl.isEmpty()) {
					logger.warn("Could not send " + message.getClass() + " to " + receiver.mail() + " because the receiver is not a friend (anymore?).");
				} else {
					// A one-off connection that is never added to the connections set; it is
					// closed right after a single send.
					var connection = new PushToServerConnection(httpClient, receiver, CrowCompletableFuture::new, letterboxPostUrl.get());
					var forceSendingResult = connection.send(serializeMessage(message));
					connection.close();
					if (forceSendingResult != Connection.SendResult.SUCCESS) {
						// Thrown from inside the task when even the letterbox push does not report
						// SUCCESS.
						throw new RuntimeException("Could not even forcefully send " + message.getClass() + " to " + receiver.mail() + ": " + forceSendingResult);
					}
				}
			}
		});
	}

	/**
	 * numberOfTries is the total number of passes. Each MAYBE_TEMPORARY_FAILURE restarts the scan
	 * over open connections with one try fewer: 3 gives passes with 2, 1 and 0 tries left, and on
	 * the last pass a temporary failure just moves on to the next connection. Any other
	 * non-success result also moves on, and false means no connection accepted the message.
	 */
	private boolean trySendNow(AbstractMessage message, UserInfo receiver, int numberOfTries) {
		final int numberOfTriesLeft = numberOfTries - 1;
		List<Connection<?>> connections = getOpenConnectionsFor(receiver.id());
		for (Connection<?> connection : connections) {
			if (connection.isOpen()) {
				logger.trace("Sending message {} over {}", message, connection);
				// serializeMessage throws for oversized messages, and that exception leaves this
				// method uncaught.
				Connection.SendResult sendResult = connection.send(serializeMessage(message));

				switch (sendResult) {
					case SUCCESS -> {
						joinRepeatedLogging.log("Sent " + message.getClass().getSimpleName() + " over " + connection, logger::debug);
						return true;
					}
					case MAYBE_TEMPORARY_FAILURE -> {
						if (numberOfTriesLeft > 0) {
							logger.warn("Failed to send a message over " + connection + ", will retry " + numberOfTriesLeft + " times.");
							return trySendNow(message, receiver, numberOfTriesLeft);
						}
					}
				}
			}
		}
		return false;
	}

	private byte[] serializeMessage(AbstractMessage message) {
		var serializedMessage = messageSerializer.serialize(message);
		// Hard cap of 1_100_000 bytes per serialized message; for AddMetadataAndDataMessage the
		// data and metadata sizes are logged before the throw.
		if (serializedMessage.length > 1_100_000) {
			if (message instanceof AddMetadataAndDataMessage addMetadataAndDataMessage) {
				logger.error("Tried to serialize a too large AddMetadataAndDataMessage: " + addMetadataAndDataMessage.getData().getData().length + "bytes data, " + addMetadataAndDataMessage.getMetadata().getData().length + "bytes metadata");
			}
			throw new RuntimeException(message.getClass() + " produced a too large message: " + serializedMessage.length);
		}
		return serializedMessage;
	}

	public boolean hasConnectionOfTypeTo(UserInfo receiver, Class<? extends Connection<?>> ofType) {
		for (Connection<?> connection : getOpenConnectionsFor(receiver.id())) {
			// Checks isOpen again, since a connection can close after getOpenConnectionsFor has
			// filtered it.
			if (connection.isOpen() && ofType.isInstance(connection)) {
				return true;
			}
		}
		return false;
	}

	public boolean isReachable(long receiver) {
		// An id that is not a known friend counts as unreachable.
		return friendService.findFriend(receiver).map(this::isReachable).orElse(false);
	}

	public boolean isReachable(User receiver) {
		return getConnectionQualityTo(receiver).isReachable();
	}

	public ConnectionQuality getConnectionQualityTo(User receiver) {
		// Once a friend counts as offline, its open connections are ignored and the disconnected
		// quality is returned.
		var assumeOffline = assumeOffline(receiver.toUserInfo());
		if (!assumeOffline) {
			for (Connection<?> connection : getOpenConnectionsFor(receiver.getId())) {
				if (connection.isOpen()) {
					// Returns the preference of the first open connection the set yields for this
					// friend.
					return connection.getConnectionPreference();
				}
			}
		}

		// The own letterbox preference merged with the friend's decides whether the disconnected
		// quality allows forced sending.
		var letterboxPreference = this.userServerConnector.getLetterboxPreference(serverAuthenticationToken.get()).mergeWithFriend(receiver.getLetterboxPreference());
		return ConnectionQuality.disconnected(letterboxPreference.getLevel().canForceSend());
	}

	private boolean assumeOffline(UserInfo receiver) {
		var offlineSince = assumeFriendOfflineSince.get(receiver.id());
		if (offlineSince == null) {
			return false;
		}
		// If the last connection closed at time t, this returns false until t plus 6 seconds and
		// true after that, which gives a friend a short grace period to reconnect.
		return offlineSince.plusSeconds(6L).isBefore(OffsetDateTime.now());
	}

	/**
	 * 
	 * @return A future which completes whenever we opened a connection or lost a connection
	 */
	public CrowCompletableFuture<Void> awaitConnectionChange() {
		return connectionObservable;
	}

	private List<Connection<?>> getOpenConnectionsFor(long receiverId) {
		List<Connection<?>> openConnectionsForReceiver = new ArrayList<>();
		// Works on a snapshot so that concurrent adds or removes cannot break the iteration.
		for (Connection<?> connection : new ArrayList<>(connections)) {
			if (connection.getFriend() == receiverId && connection.isOpen()) {
				openConnectionsForReceiver.add(connection);
			}
		}
		return openConnectionsForReceiver;
	}

	public GetPolledFromClientConnectingStrategy getGetPolledFromClientConnectingStrategy() {
		return getPolledFromClientConnectingStrategy;
	}

	public PeerAuthentication getPeerAuthentication() {
		return peerAuthentication;
	}

	public MessageHandlerManager getMessageHandlerManager() {
		return messageHandlerManager;
	}

	@TestOnly
	public ImmutableList<ConnectingStrategy> getConnectingStrategies() {
		return connectingStrategies;
	}

	@Override
	public void onLogout() {
		// Logging out shuts this factory down completely through stop.
		stop();
	}

	public void stop() {
		// Set first, so sends that fail from now on no longer ask the queue to retry.
		isOpen = false;
		storageAvailabilityService.removeBecameAvailableListener(initConnectionsOnStorageAvailable);
		// Strategies are closed before the existing connections are.
		connectingStrategies.forEach(ConnectingStrategy::close);
		// Closes a copy, because each close leads to handleConnectionClosed removing entries from
		// the set.
		List.copyOf(connections).forEach(Connection::close);
		// shutdown stops future scheduled runs; a run already in progress is allowed to finish.
		scheduler.shutdown();
		friendFinder.close();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" + connections.size() + " connections}";
	}

	@Dependent
	public static class Factory implements LoggedInObjectFactory<ConnectionFactory> {

		private final InjectableHttpClient injectableHttpClient;
		private final ShutdownService shutdownService;
		private final FriendshipServerConnector friendshipServerConnector;
		private final UserServerConnector userServerConnector;
		private final ApplicationServerConnector applicationServerConnector;
		private final StorageAvailabilityService storageAvailabilityService;
		private final JoinRepeatedLogging joinRepeatedLogging;

		@Inject
		public Factory(InjectableHttpClient injectableHttpClient, ShutdownService shutdownService, FriendshipServerConnector friendshipServerConnector, UserServerConnector userServerConnector, ApplicationServerConnector applicationServerConnector, StorageAvailabilityService storageAvailabilityService, JoinRepeatedLogging joinRepeatedLogging) {
			this.injectableHttpClient = injectableHttpClient;
			this.shutdownService = shutdownService;
			this.friendshipServerConnector = friendshipServerConnector;
			this.userServerConnector = userServerConnector;
			this.applicationServerConnector = applicationServerConnector;
			this.storageAvailabilityService = storageAvailabilityService;
			this.joinRepeatedLogging = joinRepeatedLogging;
		}

		@Override
		public Set<Class<?>> getPreRequiredTypes() {
			// These are the types the constructor fetches from the logged-in injector, so they
			// must be available before build is called.
			return Set.of(NetworkQueue.class, LoggedInUser.class, MessageSerializer.class, SigningService.class, FriendService.class, ServerAuthenticationToken.class, LoggedInInjector.class);
		}

		@Override
		public ConnectionFactory build(LoggedInObjectFactory.PreRequiredTypes preRequiredTypes) {
			// Goes through the public constructor, so the periodic connection scheduler is always
			// turned on.
			return new ConnectionFactory(preRequiredTypes.getRequiredType(LoggedInInjector.class), injectableHttpClient, shutdownService, friendshipServerConnector, userServerConnector, applicationServerConnector, storageAvailabilityService, joinRepeatedLogging);
		}
	}
}
