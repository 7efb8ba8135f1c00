/*
 * Pulls messages from friends by polling their client addresses over HTTP in a loop, passing each
 * 200 body to the MessageHandlerManager. The constructor registers connectToAddress as a
 * FriendFinder observer, so each reported address starts a blocking loop on the thread that
 * reports it. openConnections is shared by all loops. A connection info stays in the set while a
 * request to it is in flight, and a loop ends when it finds its entry already present, so at most
 * one request per connection info runs at a time.
 */
package ch.jaldania.client.services.connectors.client.details.strategies;

import ch.jaldania.architecture.ActualValueIsThreadSafe;
import ch.jaldania.client.routes.HttpStatus;
import ch.jaldania.client.routes.Routes;
import ch.jaldania.client.services.connectors.client.details.ConnectingStrategy;
import ch.jaldania.client.services.connectors.client.details.FriendFinder;
import ch.jaldania.client.services.connectors.client.details.MessageHandlerManager;
import ch.jaldania.client.services.connectors.client.details.PeerAuthentication;
import ch.jaldania.client.services.helpers.HttpHelper;
import ch.jaldania.client.services.state.login.LoggedInUser;
import ch.jaldania.common.models.user.User;
import ch.jaldania.common.services.InjectableHttpClient;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PollFromClientConnectingStrategy implements ConnectingStrategy {
	/**
	 * Sent as the Content-Type header of every poll request.
	 */
	public static final String CROW_BACKUP_CLIENT_CLIENT_MEDIA_TYPE = "application/cb";
	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	private final LoggedInUser loggedInUser;
	private final HttpClient httpClient;
	private final MessageHandlerManager messageHandlerManager;
	private final PeerAuthentication peerAuthentication;
	@ActualValueIsThreadSafe
	private final Set<FriendFinder.FriendConnectionInfo> openConnections = Collections.synchronizedSet(new HashSet<>());
	/**
	 * volatile so loops running on other threads see close() at their next check.
	 */
	private volatile boolean closed = false;

	public PollFromClientConnectingStrategy(FriendFinder friendFinder, MessageHandlerManager messageHandlerManager, LoggedInUser loggedInUser, PeerAuthentication peerAuthentication, InjectableHttpClient injectableHttpClient) {
		this.loggedInUser = loggedInUser;
		this.peerAuthentication = peerAuthentication;
		this.httpClient = injectableHttpClient;
		this.messageHandlerManager = messageHandlerManager;

		// Every connection info the FriendFinder reports is passed to connectToAddress, which does
		// not return until polling stops.
		friendFinder.addObserver(this::connectToAddress);
	}

	@Override
	public void init(List<User> friends) {
		// nothing to do
	}

	/**
	 * Returns only when polling stops: on 403, 503, a timeout, a refused or closed connection, an
	 * interrupt, an unexpected status, or once the strategy is closed (at logout).
	 */
	public void connectToAddress(FriendFinder.FriendConnectionInfo connectionInfo) {
		// keep polling only while no other poll for this connection is running
		var connectionDidNotAlreadyExists = this.openConnections.add(connectionInfo);

		while (connectionDidNotAlreadyExists && !closed) {
			logger.debug("Started pulling from friend: {}", connectionInfo);
			long start = System.currentTimeMillis();
			try {
				// A GET to the friend's address plus a route built from the friend's id and the
				// logged-in user's id; the authorization header is created anew for each request.
				HttpResponse<byte[]> httpResponse = this.httpClient.send(
						HttpRequest.newBuilder()
								.uri(URI.create(connectionInfo.address() + Routes.client2clientPoll(connectionInfo.friend().id(), this.loggedInUser.getId())))
								.setHeader("Content-Type", CROW_BACKUP_CLIENT_CLIENT_MEDIA_TYPE)
								.setHeader("Crow-Poll-Authorization", this.peerAuthentication.createPollAuthorization(connectionInfo.friend().id()))
								.build(),
						HttpResponse.BodyHandlers.ofByteArray()
				);

				switch (HttpStatus.of(httpResponse.statusCode())) {
					case ok -> {
						byte[] messageBytes = httpResponse.body();
						try {
							// A handler failure is only logged, so one bad message does not end
							// the loop.
							this.messageHandlerManager.handleReceivedMessage(messageBytes);
						} catch (RuntimeException e) {
							logger.error("Failed to handle a message which was polled from a friend (" + messageBytes.length + " bytes)", e);
						}
					}
					case forbidden -> {
						logger.info("Stopping pulling from friend " + connectionInfo.friend() + " because it rejected our authorization (status 403)");
						return;
					}
					case serviceUnavailable -> {
						logger.info("Stopping pulling from friend " + connectionInfo.friend() + " because got status 503 (service unavailable)");
						return;
					}
					// A 408 is only logged at debug level; the loop then polls again.
					case requestTimeout -> logger.debug("Got a {} after {}ms from {} while pulling messages.",
							httpResponse.statusCode(), System.currentTimeMillis() - start, connectionInfo.friend()
					);
					// Any other status leaves the method as a RuntimeException, after the finally
					// block has freed the entry.
					default ->
							throw new RuntimeException("Failed to pull from " + connectionInfo.friend() + ": got status " + httpResponse.statusCode());
				}
			} catch (HttpTimeoutException e) {
				logger.info("Stopping pulling from friend " + connectionInfo.friend() + " because the connection timed out after " + (System.currentTimeMillis() - start) + "ms");
				return;
			} catch (IOException e) {
				if (HttpHelper.isConnectionRefusedException(e)) {
					logger.info("Stopping pulling from friend " + connectionInfo.friend() + " because connection refused: " + e.getMessage());
					return;
				}
				if (HttpHelper.isConnectionClosedException(e)) {
					logger.info("Stopping pulling from friend " + connectionInfo.friend() + " because connection was closed: " + e.getMessage());
					return;
				}
				// Other I/O errors are logged and the loop polls again right away.
				logger.error("Pulling messages from friend " + connectionInfo.friend() + " failed after " + (System.currentTimeMillis() - start) + "ms", e);
			} catch (InterruptedException e) {
				logger.info("Stopping pulling from friend " + connectionInfo.friend() + " because connection interrupted: " + e.getMessage());
				Thread.currentThread().interrupt();
				return;
			} finally {
				// Removed after every request, whatever the outcome, so the next iteration or
				// another caller can claim it.
				this.openConnections.remove(connectionInfo);
			}
			// Gives other threads a chance to claim the entry; if one has, add returns false and
			// this loop stops.
			Thread.yield();
			connectionDidNotAlreadyExists = this.openConnections.add(connectionInfo);
		}
	}

	@Override
	public void close() {
		// A poll already running still finishes; no loop polls again afterwards.
		closed = true;
	}

	@Override
	public String toString() {
		// Shows only the logged-in user, not the open connections.
		return "PollFromClientConnectingStrategy{loggedInUser=" + this.loggedInUser + '}';
	}
}
