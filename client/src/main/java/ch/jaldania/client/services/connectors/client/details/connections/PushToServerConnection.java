/*
 * Delivers messages to a friend by POSTing them to a letterbox URL on a server, and turns each
 * reply or I/O error into a SendResult. send blocks until the reply arrives, and it may also sleep
 * when the server asks it to throttle. Unexpected statuses, requests for a long pause and errors
 * judged permanent close the connection. onNewContact separately polls the friend's status through
 * the supplied fetcher until the friend has been seen since the call.
 */
package ch.jaldania.client.services.connectors.client.details.connections;

import ch.jaldania.client.routes.HttpStatus;
import ch.jaldania.client.services.connectors.client.details.Connection;
import ch.jaldania.client.services.helpers.CrowCompletableFuture;
import ch.jaldania.client.viewmodels.ConnectionKind;
import ch.jaldania.client.viewmodels.ConnectionQuality;
import ch.jaldania.common.models.letterbox.AddResult;
import ch.jaldania.common.models.letterbox.Status;
import ch.jaldania.common.models.user.UserInfo;
import ch.jaldania.common.services.Constants;
import ch.jaldania.common.services.JsonService;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.Comparator;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class PushToServerConnection extends ExplicitlyCloseableConnection<PushToServerConnection> {
	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	private static final ConnectionQuality CONNECTION_QUALITY = new ConnectionQuality(50, ConnectionKind.byServer);
	/**
	 * Allows 30 seconds beyond Constants.MAX_CONNECTION_DURATION for one POST; a timeout surfaces
	 * as an IOException and goes through handleException.
	 */
	private static final Duration SEND_TIMEOUT = Constants.MAX_CONNECTION_DURATION.plusSeconds(30);

	private final HttpClient httpClient;
	private final UserInfo friend;
	private final String letterboxPostUrl;
	private final JsonService jsonService;
	private final Supplier<CompletionStage<Status>> friendStatusFetcher;

	public PushToServerConnection(HttpClient httpClient, UserInfo friend, Supplier<CompletionStage<Status>> friendStatusFetcher, String letterboxPostUrl) {
		this.httpClient = httpClient;
		this.friendStatusFetcher = friendStatusFetcher;
		this.jsonService = JsonService.get();
		this.friend = friend;
		this.letterboxPostUrl = letterboxPostUrl;
	}

	@Override
	public Connection.SendResult send(byte[] data) {
		var request = HttpRequest.newBuilder(URI.create(letterboxPostUrl))
				.POST(HttpRequest.BodyPublishers.ofByteArray(data))
				.timeout(SEND_TIMEOUT)
				.build();
		try {
			// Blocks the calling thread for the whole exchange; the body is read fully as bytes so
			// it can be logged or parsed as JSON.
			return handleResponse(httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray()));
		} catch (IOException | InterruptedException e) {
			return handleException(e);
		}
	}

	private Connection.SendResult handleResponse(HttpResponse<byte[]> httpResponse) {
		var httpStatus = HttpStatus.of(httpResponse.statusCode());

		// Only 200 and 400 go on to be parsed, so a 400 is judged by its AddResult body; any other
		// status, such as 404 or 500, closes the connection.
		if (httpStatus != HttpStatus.ok && httpStatus != HttpStatus.badRequest) {
			logger.warn("Failed to send a message via server '" + getLetterboxBaseUrl() + "' (status "
					+ httpResponse.statusCode() + ": '" + new String(httpResponse.body()) + "')");
			close();
			return Connection.SendResult.PROBABLY_PERMANENT_FAILURE;
		}

		// Tracing the supplied default AddResult(false, 3600): 3600 > 60 closes the connection,
		// then the add failed with a nonzero pause, so the result is MAYBE_TEMPORARY_FAILURE.
		var addResult = jsonService.fromJson(httpResponse.body(), AddResult.class, () -> new AddResult(false, 3600));
		// A pause above 60 seconds is not waited out but closes the connection, while 1 to 60
		// seconds are slept on the sending thread; e.g. 30 logs a warning and sleeps 30 000 ms, 5
		// logs at debug and sleeps 5 000 ms.
		if (addResult.secondsNotToSendNewData() > 60) {
			logger.warn("Throttling connection to " + friend.mail() + " via server '" + getLetterboxBaseUrl() + "', because he asked to: closing connection");
			close();
		} else if (addResult.secondsNotToSendNewData() > 0) {
			logger.atLevel(addResult.secondsNotToSendNewData() >= 10 ? Level.WARN : Level.DEBUG)
					.log("Throttling connection to {} via server '{}', because he asked to: sleeping {}s",
							friend.mail(), getLetterboxBaseUrl(), addResult.secondsNotToSendNewData()
					);
			try {
				Thread.sleep(addResult.secondsNotToSendNewData() * 1000L);
			} catch (InterruptedException _e) {
				// Restores the interrupt flag so callers still see it; the AddResult is then
				// reported as usual.
				Thread.currentThread().interrupt();
			}
		}

		if (!addResult.addSuccessful()) {
			logger.warn("Failed to send a message via server '" + getLetterboxBaseUrl() + "'");
			// A refusal with no pause counts as permanent; a refusal with any pause, even one that
			// closed the connection above, counts as possibly temporary.
			return addResult.secondsNotToSendNewData() == 0
					? Connection.SendResult.PROBABLY_PERMANENT_FAILURE
					: Connection.SendResult.MAYBE_TEMPORARY_FAILURE;
		}
		return Connection.SendResult.SUCCESS;
	}

	private Connection.SendResult handleException(Exception exception) {
		// Only a PROBABLY_PERMANENT_FAILURE closes the connection; other guesses leave it open for
		// later sends.
		var result = Connection.SendResult.guessFailureReason(exception);
		if (result == Connection.SendResult.PROBABLY_PERMANENT_FAILURE) {
			close();
		}
		logger.warn("Failed to send message via server '" + getLetterboxBaseUrl() + "': " + result, exception);
		return result;
	}

	@Override
	public CompletionStage<Void> onNewContact() {
		CrowCompletableFuture<Void> ret = new CrowCompletableFuture<>();
		checkFriendStatus(ret, OffsetDateTime.now(), 10);
		return ret;
	}

	/**
	 * Each fetched status is handled asynchronously: a lastSeen after lookForNewContactSince
	 * completes the promise, otherwise, while retries exceeds 1, the method sleeps a second and
	 * calls itself with one retry fewer, so a start of 10 gives at most 10 fetches.
	 */
	private void checkFriendStatus(CrowCompletableFuture<Void> promise, OffsetDateTime lookForNewContactSince, int retries) {
		friendStatusFetcher.get()
				.thenAcceptAsync(status -> {
					Optional.ofNullable(status.lastSeen()).ifPresent(lastSeen -> {
						if (lastSeen.isAfter(lookForNewContactSince)) {
							promise.complete(Constants.VOID);
						} else if (retries > 1) {
							try {
								Thread.sleep(1000);
								checkFriendStatus(promise, lookForNewContactSince, retries - 1);
							} catch (InterruptedException e) {
								Thread.currentThread().interrupt();
							}
						}
					});
				});
	}

	@Override
	public long getFriend() {
		return friend.id();
	}

	public CompletionStage<Status> getFriendStatus() {
		return friendStatusFetcher.get();
	}

	@Override
	public ConnectionQuality getConnectionPreference() {
		return CONNECTION_QUALITY;
	}

	private String getLetterboxBaseUrl() {
		return this.letterboxPostUrl.replaceAll("(://[^/]+).*$", "$1");
	}

	@Override
	public Comparator<PushToServerConnection> getComparator() {
		// Orders connections of this type by friend id alone.
		return Comparator.comparing(c -> c.friend.id());
	}

	@Override
	public int compareTo(Connection<?> o) {
		return Connection.compare(this, o);
	}

	@Override
	public String toString() {
		// Prints the URL without its last 10 characters; a URL of 10 characters or fewer shows as
		// just "...".
		return "PushToServerConnection{"
				+ "friend=" + friend.mail()
				+ " at " + letterboxPostUrl.substring(0, Math.max(0, letterboxPostUrl.length() - 10)) + "..."
				+ (isOpen() ? "" : " CLOSED")
				+ '}';
	}
}
