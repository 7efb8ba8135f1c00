/*
 * Sends each message to the friend as an HTTP POST to their push route at the known address. A
 * send counts as successful only if the body is "ok" and the response carries a push receipt the
 * friend signed over those exact bytes. Other failures fall back to a FriendFinder probe, which
 * decides between a temporary failure and closing the connection. isOpen itself runs that probe on
 * every call while the connection is open, and each successful push or probe completes the waiters
 * registered through onNewContact.
 */
package ch.jaldania.client.services.connectors.client.details.connections;

import ch.jaldania.client.routes.Routes;
import ch.jaldania.client.services.connectors.client.details.Connection;
import ch.jaldania.client.services.connectors.client.details.FriendFinder;
import ch.jaldania.client.services.connectors.client.details.PeerAuthentication;
import ch.jaldania.client.services.helpers.CrowCompletableFuture;
import ch.jaldania.client.viewmodels.ConnectionKind;
import ch.jaldania.client.viewmodels.ConnectionQuality;
import ch.jaldania.common.models.user.UserInfo;
import ch.jaldania.common.services.Constants;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Comparator;
import java.util.NoSuchElementException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushToClientConnection extends ExplicitlyCloseableConnection<PushToClientConnection> {
	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	private static final ConnectionQuality CONNECTION_QUALITY = new ConnectionQuality(100, ConnectionKind.direct);
	private final FriendFinder friendFinder;
	private final PeerAuthentication peerAuthentication;
	private final String fullAddress;
	private final UserInfo friend;
	/**
	 * Each connection owns its own HttpClient.
	 */
	private final HttpClient httpClient = HttpClient.newHttpClient();
	private final CopyOnWriteArrayList<CrowCompletableFuture<Void>> onNewContact = new CopyOnWriteArrayList<>();

	public PushToClientConnection(String fullAddress, UserInfo friend, FriendFinder friendFinder,
			PeerAuthentication peerAuthentication) {
		this.fullAddress = fullAddress;
		this.friend = friend;
		this.friendFinder = friendFinder;
		this.peerAuthentication = peerAuthentication;
		// Logging this calls toString, which calls isOpen, so creating a connection already probes
		// the friend through FriendFinder.
		logger.info("Created new connection: " + this);
	}

	@Override
	public SendResult send(byte[] data) {
		// The route is built from the friend's id and appended to the friend's base address.
		String url = fullAddress + Routes.client2clientPush(friend.id());
		final HttpResponse<String> response;
		try {
			response = httpClient.send(HttpRequest.newBuilder()
					.uri(URI.create(url))
					.setHeader("Content-Type", "application/cb")
					.POST(HttpRequest.BodyPublishers.ofByteArray(data))
					.build(), HttpResponse.BodyHandlers.ofString());
		} catch (IOException | InterruptedException e) {
			logger.warn("Failed to push a message to " + friend.mail(), e);
			SendResult ret = SendResult.guessFailureReason(e);
			// Only failures judged permanent close the connection. A temporary failure leaves it
			// open, so the caller can retry.
			if (ret == SendResult.PROBABLY_PERMANENT_FAILURE) {
				markClosed();
			}
			return ret;
		}
		// A reply other than "ok" is checked with a probe: if the friend is unreachable the
		// connection closes, otherwise the send is reported as temporary.
		if (!"ok".equals(response.body())) {
			// test if the connection is still working
			boolean isConnectionWorkingAgain = testConnectionAgain();

			if (!isConnectionWorkingAgain) {
				// the connection is not working so close the connection
				markClosed();
				return SendResult.PROBABLY_PERMANENT_FAILURE;
			} else {
				logger.warn("Failed to push a message to " + friend.mail() + ", got '" + response.body() + "'");
				return SendResult.MAYBE_TEMPORARY_FAILURE;
			}
		}

		// A missing header becomes null, which isValidPushReceipt rejects.
		String receiptHeader = response.headers().firstValue(PeerAuthentication.PUSH_RECEIPT_HEADER).orElse(null);
		// The receipt is checked against the same byte array that was posted, so an "ok" body
		// without a matching signature still closes the connection.
		if (!peerAuthentication.isValidPushReceipt(friend, data, receiptHeader)) {
			logger.warn("Closing connection to " + this + " because the push was not confirmed with a valid receipt");
			markClosed();
			return SendResult.PROBABLY_PERMANENT_FAILURE;
		}

		// Waiters are released only after the receipt has been verified.
		markNewContact();
		return SendResult.SUCCESS;
	}

	@Override
	public boolean isOpen() {
		// Every call while the connection is open triggers a network probe, including calls made
		// through toString.
		return testConnectionIfOpen();
	}

	public boolean testConnectionIfOpen() {
		if (super.isOpen()) {
			// test if the push connection still works
			boolean isConnectionWorkingAgain = testConnectionAgain();

			if (isConnectionWorkingAgain) {
				// the connection is working so mark a new contact
				markNewContact();
			} else {
				// the connection is not working so close the connection
				markClosed();
			}
		}
		// Once markClosed has run, the connection stays closed, because its closing future cannot
		// be reset.
		return super.isOpen();
	}

	private boolean testConnectionAgain() {
		return friendFinder.testConnection(friend, fullAddress);
	}

	private void markNewContact() {
		// Another thread may empty the list between isEmpty and removeFirst, and the resulting
		// NoSuchElementException is swallowed so the loop can end.
		while (!onNewContact.isEmpty()) {
			try {
				onNewContact.removeFirst().complete(Constants.VOID);
			} catch (NoSuchElementException ignored) {
			}
		}
	}

	@Override
	public CompletionStage<Void> onNewContact() {
		CrowCompletableFuture<Void> ret = new CrowCompletableFuture<>();
		onNewContact.add(ret);
		return ret;
	}

	@Override
	public long getFriend() {
		return friend.id();
	}

	@Override
	public ConnectionQuality getConnectionPreference() {
		return CONNECTION_QUALITY;
	}

	@Override
	public Comparator<PushToClientConnection> getComparator() {
		// Orders connections by friend id only.
		return Comparator.comparing(c -> c.friend.id());
	}

	@Override
	public int compareTo(Connection<?> o) {
		return Connection.compare(this, o);
	}

	@Override
	public String toString() {
		return "PushToClientConnection{friend=" + friend.mail() + ", address=" + fullAddress +
				(isOpen() ? "" : " CLOSED") + "}";
	}
}
