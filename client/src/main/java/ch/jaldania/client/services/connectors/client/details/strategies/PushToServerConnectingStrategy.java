/*
 * Opens connections that send letters to friends through the server, one per friend whose
 * letterbox reports that friend online. init looks up each unconnected friend's letterbox post URL
 * on the shared executor, checks the friend's status at a status URL derived from it, and, if
 * online, hands a new connection to the handler and records it; then it re-checks every recorded
 * connection and drops those closed or offline. The same online check is given to each connection
 * as a supplier so it can query the friend's status later.
 */
package ch.jaldania.client.services.connectors.client.details.strategies;

import ch.jaldania.client.routes.HttpStatus;
import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.connectors.client.details.ConnectingStrategy;
import ch.jaldania.client.services.connectors.client.details.NewConnectionHandler;
import ch.jaldania.client.services.connectors.client.details.connections.PushToServerConnection;
import ch.jaldania.client.services.connectors.server.implementations.FriendshipServerConnector;
import ch.jaldania.client.services.helpers.CompletionStageHelper;
import ch.jaldania.client.services.helpers.CrowCompletableFuture;
import ch.jaldania.client.services.helpers.HttpHelper;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;
import ch.jaldania.client.services.state.login.ServerAuthenticationToken;
import ch.jaldania.common.models.letterbox.Status;
import ch.jaldania.common.models.user.User;
import ch.jaldania.common.models.user.UserInfo;
import ch.jaldania.common.services.JsonService;

import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Strategy to send messages to friends via the server. */
public class PushToServerConnectingStrategy implements ConnectingStrategy {

	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private final NewConnectionHandler newConnectionHandler;

	private final ConnectionFactory connectionFactory;
	private final HttpClient httpClient;
	private final FriendshipServerConnector friendshipServerConnector;
	private final ServerAuthenticationToken serverAuthenticationToken;
	private final JsonService jsonService;

	/**
	 * One entry per friend; a new connection for the same friend replaces the old entry.
	 */
	private final ConcurrentHashMap<UserInfo, PushToServerConnection> existingConnections = new ConcurrentHashMap<>();

	/**
	 * Static, so shared by every instance; runs lookups, status callbacks and the retry sleeps.
	 */
	private static final Executor executor = ThreadPoolHelper.newVirtualThreadExecutor("push-to-server-connecting-strategy");

	public PushToServerConnectingStrategy(NewConnectionHandler newConnectionHandler,
										  ConnectionFactory connectionFactory,
										  HttpClient httpClient,
										  FriendshipServerConnector friendshipServerConnector,
										  ServerAuthenticationToken serverAuthenticationToken) {
		this.newConnectionHandler = newConnectionHandler;
		this.connectionFactory = connectionFactory;
		this.httpClient = httpClient;
		this.friendshipServerConnector = friendshipServerConnector;
		this.serverAuthenticationToken = serverAuthenticationToken;
		this.jsonService = JsonService.get();
	}

	@Override
	public void init(List<User> friends) {
		List<CompletableFuture<Void>> initialChecks = new ArrayList<>();

		for(User friend : friends) {
			UserInfo friendInfo = friend.toUserInfo();

			if(!connectionFactory.hasConnectionOfTypeTo(friendInfo, PushToServerConnection.class)) {
				// Each friend's lookup runs as its own task on the executor, so friends are
				// checked in parallel; an empty result is only logged.
				initialChecks.add(CrowCompletableFuture.runOn(executor, () -> friendshipServerConnector.getLetterboxPostUrl2(friendInfo.id(), serverAuthenticationToken.get())
						.ifPresentOrElse(letterboxPostUrl -> {
									logger.debug("Got letterbox post url for friend {}: {}", friendInfo, letterboxPostUrl);
									// Joining inside the task makes the task finish only after the
									// first online check has completed; 3 allows up to four checks
									// in total.
									handleNewLetterboxPostUrl(letterboxPostUrl, friendInfo, 3)
											.toCompletableFuture().join();
								},
								() -> logger.warn("Failed to get letterbox post url for friend {} (are you friends?)", friendInfo))));
			}
		}

		// Waits for all lookups before pruning, so connections created above are included in the
		// check.
		CompletionStageHelper.join(initialChecks)
				.toCompletableFuture().join();

		checkExistingConnections();
	}

	/**
	 * Offline with retries left sleeps 5s and checks again with one fewer: starting from 3,
	 * offline results lead to checks with 2, 1 and 0, and the check with 0 stops.
	 */
	private CompletionStage<Void> handleNewLetterboxPostUrl(String letterboxPostUrl, UserInfo friendInfo, int retryCount) {
		return checkIsFriendOnline(letterboxPostUrl, friendInfo)
				.thenAccept(isFriendOnline -> {
					logger.debug("Friend {} is online: {}", friendInfo, isFriendOnline.isOnline());
					if(isFriendOnline.isOnline()) {
						// The supplier reuses checkIsFriendOnline, so the connection can re-query
						// the same status URL later.
						PushToServerConnection newConnection = new PushToServerConnection(httpClient, friendInfo, () -> checkIsFriendOnline(letterboxPostUrl, friendInfo), letterboxPostUrl);
						newConnectionHandler.accept(newConnection);

						existingConnections.put(friendInfo, newConnection);
					} else if(retryCount > 0) {
						logger.debug("Friend {} is not online, retrying in 5 seconds ({} retries left)", friendInfo, retryCount);
						try {
							// Sleeps the executor thread running this callback; interruption only
							// restores the flag and the retry still happens.
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
						handleNewLetterboxPostUrl(letterboxPostUrl, friendInfo, retryCount - 1);
					}
				});
	}
	
	private void checkExistingConnections() {
		// Iterate over a snapshot, since connections are removed from the original map while checking
		Map<UserInfo,PushToServerConnection> connectionsToCheck = new HashMap<>(existingConnections);

		List<CompletableFuture<?>> connectionsBeingChecked = new ArrayList<>();
		for(UserInfo friend : connectionsToCheck.keySet()) {
			PushToServerConnection connectionToCheck = connectionsToCheck.get(friend);
			// Closed connections are dropped without a status request.
			if(!connectionToCheck.isOpen()) {
				existingConnections.remove(friend);
				continue;
			}
			connectionsBeingChecked.add(connectionToCheck.getFriendStatus()
					.thenAccept(isFriendOnline -> {
						if (!isFriendOnline.isOnline()) {
							// Offline friends lose their connection, which is also closed.
							existingConnections.remove(friend)
									.close();
						}
					}).toCompletableFuture());
		}
		// Blocks init until every status check has finished.
		connectionsBeingChecked
				.forEach(CompletableFuture::join);
	}

	private CompletionStage<Status> checkIsFriendOnline(String letterboxPostUrl, UserInfo friend) {
		String statusUrl = createLetterboxStatusUrl(letterboxPostUrl);
		// handleAsync turns every outcome into a Status, so a failed request yields offline
		// instead of a failed stage.
		return httpClient.sendAsync(HttpRequest.newBuilder()
						.uri(URI.create(statusUrl))
						.build(), HttpResponse.BodyHandlers.ofByteArray())
				.handleAsync((httpResponse, exception) -> {
					if(exception == null) {
						if(httpResponse.statusCode() == HttpStatus.ok.getStatusCode()) {
							// The supplier gives an offline Status as the fallback passed to
							// fromJson.
							return jsonService.fromJson(httpResponse.body(), Status.class, () -> new Status(false));
						} else {
							logger.warn("Failed to check online status for friend " + friend + " at " + statusUrl + ", got response status " + httpResponse.statusCode());
							return new Status(false);
						}
					} else {
						// Unwraps CompletionException so the HttpHelper checks see the underlying
						// cause.
						if(exception instanceof CompletionException completionException) {
							exception = completionException.getCause();
						}
						if(HttpHelper.isConnectionRefusedException(exception)) {
							logger.error("Failed to check online status for friend at " + statusUrl + ", connection refused.");
						} else if(HttpHelper.isConnectionTimedOutException(exception)) {
							logger.error("Failed to check online status for friend at " + statusUrl + ", connection timed out.");
						} else if(HttpHelper.isProbablyNoInternetException(exception)) {
							logger.error("Failed to check online status for friend at " + statusUrl + ", probably no internet.");
						} else {
							logger.error("Failed to check online status for friend at " + statusUrl, exception);
						}
					}
					// Every failure path reports the friend as offline.
					return new Status(false);
				}, executor);
	}

	private static String createLetterboxStatusUrl(String letterboxPostUrl) {
		List<String> urlParts = new ArrayList<>(List.of(letterboxPostUrl.split("/?\\?")));
		urlParts.add(1, "/status?");
		return String.join("", urlParts);
	}

	@Override
	public void close() {
		// We don't need to close anything in this strategy.
	}

	@Override
	public String toString() {
		return "PushToServerConnectingStrategy{" +
				'}';
	}
}
