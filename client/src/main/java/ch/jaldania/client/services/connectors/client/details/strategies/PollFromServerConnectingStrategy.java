/*
 * Keeps one long-poll HTTP fetch running per letterbox fetch URL the server reports, and hands
 * each non-empty letter to the message handler manager. init asks the server for the current URLs
 * and starts, at most once at a time, a background loop that blocks on the server until that URL
 * list changes; both feed fetchFromLetterboxes, which compares the new list with
 * letterboxesBeingFetched, cancels dropped letterboxes and starts new ones. Each completed fetch
 * either restarts at once after a letter or schedules a retry with a doubling delay. Setting
 * closed stops further restarts, and the shutdown service closes the strategy and stops its
 * scheduler.
 */
package ch.jaldania.client.services.connectors.client.details.strategies;

import ch.jaldania.architecture.ActualValueIsThreadSafe;
import ch.jaldania.client.routes.HttpStatus;
import ch.jaldania.client.services.connectors.client.details.ConnectingStrategy;
import ch.jaldania.client.services.connectors.client.details.MessageHandlerManager;
import ch.jaldania.client.services.connectors.server.implementations.FriendshipServerConnector;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.state.login.ServerAuthenticationToken;
import ch.jaldania.common.models.user.User;
import ch.jaldania.common.services.Constants;

import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Strategy which, for each friend, pulls letters from the friend's letterbox via the server.
 */
public class PollFromServerConnectingStrategy implements ConnectingStrategy {

	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/**
	 * Starting delay, and the value the backoff is reset to after each received letter; retries
	 * double from here.
	 */
	private static final Duration MINIMAL_LETTERBOX_RECONNECTION_DELAY = Duration.of(1, ChronoUnit.SECONDS);
	/** Timeout for a single long poll on a letterbox */
	private static final Duration LETTERBOX_FETCH_TIMEOUT = Constants.MAX_CONNECTION_DURATION.plusSeconds(30);

	private final ServerAuthenticationToken serverAuthenticationToken;
	private final FriendshipServerConnector serverConnector;
	private final MessageHandlerManager messageHandlerManager;
	private final HttpClient httpClient;
	private final ScheduledExecutorService scheduler;

	/**
	 * Set only by close; checked before each new fetch, scheduled retry and watch round, so
	 * fetches already in flight finish but are not restarted.
	 */
	private volatile boolean closed = false;

	/** Current reconnection delays for each letterbox to fetch from */
	@ActualValueIsThreadSafe
	private final Map<String, Duration> letterboxReconnectionDelays = new ConcurrentHashMap<>();

	/** Set of letterboxes to fetch from */
	@ActualValueIsThreadSafe
	private final Set<String> letterboxesBeingFetched = ConcurrentHashMap.newKeySet();

	/** The currently connected fetch, for each letterbox */
	@ActualValueIsThreadSafe
	private final Map<String, CompletableFuture<HttpResponse<byte[]>>> runningFetches = new ConcurrentHashMap<>();

	/** Whether the server is being polled for changes */
	private final AtomicBoolean watchingLetterboxChanges = new AtomicBoolean(false);

	/**
	 * Last URL list from the server, sent back by the watch loop so the server can tell whether
	 * its list differs; replaced as a whole inside fetchFromLetterboxes.
	 */
	private volatile List<String> knownLetterboxFetchUrls = List.of();

	/**
	 * Static, so shared by every instance; runs the watch loop and the completion callbacks of all
	 * fetches.
	 */
	private static final Executor executor = ThreadPoolHelper.newVirtualThreadExecutor("poll-from-server-connecting-strategy");

	public PollFromServerConnectingStrategy(MessageHandlerManager messageHandlerManager, ServerAuthenticationToken serverAuthenticationToken,
											FriendshipServerConnector friendshipServerConnector, ShutdownService shutdownService) {
		this(messageHandlerManager, serverAuthenticationToken, friendshipServerConnector, shutdownService, HttpClient.newHttpClient());
	}

	@VisibleForTesting
	PollFromServerConnectingStrategy(MessageHandlerManager messageHandlerManager,
									 ServerAuthenticationToken serverAuthenticationToken,
									 FriendshipServerConnector friendshipServerConnector, ShutdownService shutdownService, HttpClient httpClient) {
		this.serverAuthenticationToken = serverAuthenticationToken;
		this.serverConnector = friendshipServerConnector;
		this.messageHandlerManager = messageHandlerManager;
		this.httpClient = httpClient;
		// Used only to run delayed retries of failed or empty fetches.
		this.scheduler = ThreadPoolHelper.newScheduler("pull-from-server-connecting");

		// Once closed is set, scheduleNextFetch schedules nothing; a retry rejected by the stopped
		// scheduler is caught there and only ends that letterbox, without an error log.
		shutdownService.onShutdown(this::close);
		shutdownService.onShutdown(scheduler::shutdown);
	}

	@Override
	public synchronized void init(List<User> ignored) {
		// The friend list is ignored, since the server decides which letterboxes to read; the
		// instance lock keeps this update from interleaving with one from the watch loop.
		fetchFromLetterboxes(serverConnector.getLetterboxFetchUrls(serverAuthenticationToken.get()));

		// compareAndSet allows a single watch loop per instance; the loop clears the flag when it
		// ends, so a later init can start it again.
		if(watchingLetterboxChanges.compareAndSet(false, true)) {
			executor.execute(this::watchLetterboxChanges);
		}
	}

	/**
	 * Watches for new letterbox fetch url's.
	 * */
	private void watchLetterboxChanges() {
		try {
			while(!closed) {
				// Blocks until the server reports a URL list that differs from the known one, then
				// applies it; the next round sends that new list.
				this.fetchFromLetterboxes(serverConnector.getLetterboxFetchUrlsWhenChanged(knownLetterboxFetchUrls.toArray(String[]::new), serverAuthenticationToken.get()));
			}
		} catch(RuntimeException e) {
			logger.warn("Stopped watching for letterbox changes, will start again on the next initialization: {}", e.getMessage());
		} finally {
			// Runs on every exit path, including after close, so the next init can restart
			// watching.
			watchingLetterboxChanges.set(false);
		}
	}

	/**
	 * Synchronized because both init and the watch-loop thread call it; the diff and the starts
	 * must see one consistent URL list.
	 */
	private synchronized void fetchFromLetterboxes(String[] letterboxFetchUrls) {
		knownLetterboxFetchUrls = List.of(letterboxFetchUrls);

		stopFetchingFromLetterboxesNotIn(knownLetterboxFetchUrls);

		// The stop step above has already run, so an empty list ends every running fetch.
		if(letterboxFetchUrls.length == 0) {
			logger.warn("Server provided no letterbox fetch url (no friends yet?)");
			return;
		}

		for(String letterboxFetchUrl : letterboxFetchUrls) {
			// add returns false for a URL already being fetched, so duplicates and letterboxes
			// kept from the previous list keep their running fetch and backoff.
			if(letterboxesBeingFetched.add(letterboxFetchUrl)) {

				logger.debug("Starting to fetch from letterbox {}", letterboxFetchUrl);

				// New letterbox to fetch from
				letterboxReconnectionDelays.put(letterboxFetchUrl, MINIMAL_LETTERBOX_RECONNECTION_DELAY);
				startFetchingFromLetterbox(letterboxFetchUrl);
			}
		}
	}

	private void stopFetchingFromLetterboxesNotIn(List<String> currentLetterboxFetchUrls) {
		// Iterates a snapshot because entries are removed from the set inside the loop.
		for(String letterboxFetchUrl : List.copyOf(letterboxesBeingFetched)) {
			if(!currentLetterboxFetchUrls.contains(letterboxFetchUrl)) {
				logger.debug("Stopping to fetch from letterbox {}", letterboxFetchUrl);
				// server letterbox does not exist anymore -> stop fetching
				letterboxesBeingFetched.remove(letterboxFetchUrl);
				// Cancelling the in-flight request makes its completion callback receive a
				// CancellationException, which fetchAgainAndHandle treats as a stop without retry.
				Optional.ofNullable(runningFetches.remove(letterboxFetchUrl))
						.ifPresent(runningFetch -> runningFetch.cancel(true));
			}
		}
	}

	private void startFetchingFromLetterbox(String letterboxFetchUrl) {
		// Lets a scheduled retry end quietly once the letterbox has been dropped or the strategy
		// closed.
		if(closed || !letterboxesBeingFetched.contains(letterboxFetchUrl)) return;
		try {
			// Long poll bounded by LETTERBOX_FETCH_TIMEOUT; a timeout arrives as a null response
			// with an exception and is retried with backoff.
			CompletableFuture<HttpResponse<byte[]>> runningFetch = httpClient.sendAsync(HttpRequest.newBuilder()
							.uri(URI.create(letterboxFetchUrl))
							.timeout(LETTERBOX_FETCH_TIMEOUT)
							.build(),
					HttpResponse.BodyHandlers.ofByteArray());
			runningFetches.put(letterboxFetchUrl, runningFetch);

			runningFetch.whenCompleteAsync((@Nullable HttpResponse httpResponse, @Nullable Throwable ex) -> {
				// The two-argument remove drops the entry only if it still maps to this fetch, so
				// a newer fetch for the same URL is never evicted.
				runningFetches.remove(letterboxFetchUrl, runningFetch);
				fetchAgainAndHandle(letterboxFetchUrl, httpResponse, ex);
			}, executor);
		} catch(RuntimeException e) {
			// For example, a malformed URL makes URI.create throw; the letterbox is then dropped
			// until the next init.
			stopFetchingFromLetterbox(letterboxFetchUrl, e);
		}
	}

	private void fetchAgainAndHandle(String letterboxFetchUrl, @Nullable HttpResponse<byte[]> httpResponse, @Nullable Throwable ex) {
		if(ex instanceof CancellationException) {
			// Stopping.
			return;
		}

		Optional<byte[]> letter = readLetter(letterboxFetchUrl, httpResponse, ex);

		if(letter.isPresent()) {
			// A letter resets the backoff, and the next long poll starts before the letter is
			// handled, so slow handling does not delay receiving.
			letterboxReconnectionDelays.put(letterboxFetchUrl, MINIMAL_LETTERBOX_RECONNECTION_DELAY);
			startFetchingFromLetterbox(letterboxFetchUrl);
			handleLetter(letterboxFetchUrl, letter.get());
		} else {
			// Failure, timeout, 204 or an empty body all lead to a delayed retry.
			scheduleNextFetch(letterboxFetchUrl, computeReconnectDelay(letterboxFetchUrl));
		}
	}

	private void scheduleNextFetch(String letterboxFetchUrl, Duration delay) {
		if(closed) return;
		try {
			scheduler.schedule(() -> {
				startFetchingFromLetterbox(letterboxFetchUrl);
			}, delay.toMillis(), TimeUnit.MILLISECONDS);
		} catch (RuntimeException e) {
			stopFetchingFromLetterbox(letterboxFetchUrl, e);
		}
	}

	private void stopFetchingFromLetterbox(String letterboxFetchUrl, RuntimeException cause) {
		letterboxesBeingFetched.remove(letterboxFetchUrl);
		// Log Exception
		if(!closed) {
			logger.error("Stopped fetching from letterbox " + letterboxFetchUrl + ", will start again on the next initialization", cause);
		}
	}

	/**
	 * merge stores 1s when no delay exists, otherwise doubles the stored one up to the maximum:
	 * after a letter resets it to 1s, failures give 2s, 4s, 8s and so on until capped.
	 */
	private Duration computeReconnectDelay(String letterboxFetchUrl) {
		// Increase delay - back off...
		return letterboxReconnectionDelays.merge(letterboxFetchUrl,
				MINIMAL_LETTERBOX_RECONNECTION_DELAY,
				(current, ignoredDelay) -> min(current.multipliedBy(2), Constants.MAX_LETTERBOX_RECONNECTION_DELAY));
	}

	private Duration min(Duration duration1, Duration duration2) {
		// Returns the first argument when both are equal.
		return (duration1.compareTo(duration2) <= 0) ? duration1 : duration2;
	}

	/**
	 * Only a 200 with a non-empty body counts as a letter; a null response, a 204, an empty 200 or
	 * any other status yields empty.
	 */
	private Optional<byte[]> readLetter(String letterboxFetchUrl, @Nullable HttpResponse<byte[]> httpResponse, @Nullable Throwable ex) {
		if(httpResponse == null) {
			logger.warn("Failed to fetch letter from " + letterboxFetchUrl, ex);
			return Optional.empty();
		}

		switch (HttpStatus.of(httpResponse.statusCode())) {
			case ok: {
				byte[] body = httpResponse.body();
				if(body.length > 0) {
					// Success
					return Optional.of(body);
				} else {
					logger.warn("Got a letter with status code 200 but without body");
				}
				break;
			}
			case noContent:
				// Server returns no content when no letters are available -> normal
				logger.debug("No letter to fetch (status code 204)");
				break;
			default:
				logger.warn("Fetching letter returned status code " + httpResponse.statusCode());
				break;
		}
		return Optional.empty();
	}

	private void handleLetter(String letterboxFetchUrl, byte[] letter) {
		try {
			// Failures are logged and swallowed; the next poll for this letterbox is already
			// running.
			messageHandlerManager.handleReceivedMessage(letter);
		} catch(RuntimeException e) {
			// Log Exception but continue to fetch
			logger.error("Processing of message from " + letterboxFetchUrl + " failed", e);
		}
	}

	@Override
	public void close() {
		// Does not cancel in-flight fetches; they complete, and any letter they return is still
		// handled, but no new fetch or retry starts.
		closed = true;
	}

	@Override
	public String toString() {
		return "PollFromServerConnectingStrategy{" +
				"serverAuthenticationToken=" + serverAuthenticationToken +
				", serverConnector=" + serverConnector +
				", messageHandler=" + messageHandlerManager +
				'}';
	}
}
