/*
 * Serves the polls a friend sends to this client. Each poll is answered from that friend's cache
 * connection when it holds data, and is otherwise parked as an open request that completes later.
 * Both kinds of connection are handed to the NewConnectionHandler when created. The caches are
 * kept per friend in pollingCache, and the pending requests per friend in openRequests, where each
 * request is removed once it completes.
 */
package ch.jaldania.client.services.connectors.client.details.strategies;

import ch.jaldania.client.services.connectors.client.details.ConnectingStrategy;
import ch.jaldania.client.services.connectors.client.details.NewConnectionHandler;
import ch.jaldania.client.services.connectors.client.details.connections.GetPolledFromClientCacheConnection;
import ch.jaldania.client.services.connectors.client.details.connections.GetPolledFromClientOpenRequestConnection;
import ch.jaldania.client.services.helpers.CrowCompletableFuture;
import ch.jaldania.common.models.user.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class GetPolledFromClientConnectingStrategy implements ConnectingStrategy {
	private final NewConnectionHandler newConnectionHandler;

	/**
	 * Lists are synchronized because requests are added by polls and removed from completion
	 * callbacks, which may run on other threads.
	 */
	private final ConcurrentHashMap<Long, List<GetPolledFromClientOpenRequestConnection>> openRequests = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<Long, GetPolledFromClientCacheConnection> pollingCache = new ConcurrentHashMap<>();

	public GetPolledFromClientConnectingStrategy(NewConnectionHandler newConnectionHandler) {
		this.newConnectionHandler = newConnectionHandler;
	}

	@Override
	public void init(List<User> friends) {
	}

	/**
	 * Returns cached data at once when the friend's open cache connection has some; otherwise it
	 * ensures an open cache connection exists and returns a fresh open request as the poll's
	 * future.
	 */
	public CrowCompletableFuture<byte[]> newPolling(long friend) {
		Optional<CrowCompletableFuture<byte[]>> dataFromCache = getDataFromCacheFor(friend);
		if (dataFromCache.isPresent()) return dataFromCache.get();

		createPollingCacheFor(friend);
		return createNewOpenRequestFor(friend);
	}

	private Optional<CrowCompletableFuture<byte[]>> getDataFromCacheFor(long friend) {
		var friendsPollingCache = this.pollingCache.get(friend);
		// A closed cache is skipped here and replaced in createPollingCacheFor.
		if (friendsPollingCache != null && friendsPollingCache.isOpen()) {
			return friendsPollingCache.getFromCache();
		}
		return Optional.empty();
	}

	private void createPollingCacheFor(long friend) {
		// A closed cache connection is dropped, so the friend's next poll gets a new one.
		this.pollingCache.computeIfPresent(friend, (l, cacheConnection) -> cacheConnection.isOpen() ? cacheConnection : null);
		// computeIfAbsent keeps a single open cache connection per friend, so the handler is told
		// about it only once even when polls arrive concurrently.
		this.pollingCache.computeIfAbsent(friend, l -> {
			var cacheConnection = new GetPolledFromClientCacheConnection(friend);
			this.newConnectionHandler.accept(cacheConnection);
			return cacheConnection;
		});
	}

	private GetPolledFromClientOpenRequestConnection createNewOpenRequestFor(long friend) {
		var openRequest = new GetPolledFromClientOpenRequestConnection(friend);
		this.openRequests.computeIfAbsent(friend, l -> Collections.synchronizedList(new ArrayList<>())).add(openRequest);
		// Completing or failing the request removes it from the friend's list, so the list holds
		// only pending requests.
		openRequest.whenComplete((bs, e) -> openRequests.get(friend).remove(openRequest));
		this.newConnectionHandler.accept(openRequest);
		return openRequest;
	}

	@Override
	public void close() {
		this.pollingCache.values().forEach(GetPolledFromClientCacheConnection::close);
		// Iterates over copies, since the whenComplete callbacks remove requests from the original
		// lists.
		this.openRequests.values().forEach(connections -> new ArrayList<>(connections).forEach(GetPolledFromClientOpenRequestConnection::close));
	}

	@Override
	public String toString() {
		return "GetPolledFromClientConnectingStrategy{ openRequests: [" +
				openRequests.entrySet().stream().map(entrySet -> "friend " + entrySet.getKey() + " with " + entrySet.getValue().size()).collect(Collectors.joining(", ")) +
				"], pollingCaches: [" +
				pollingCache.values().stream().map(GetPolledFromClientCacheConnection::toString).collect(Collectors.joining(", ")) +
				"]}";
	}
}
