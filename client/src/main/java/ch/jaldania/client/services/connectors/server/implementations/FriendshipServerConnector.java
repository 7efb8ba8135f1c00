/*
 * Client connector for friendship calls; most methods forward their arguments to the inherited
 * apiCall or apiCallOptional helpers. The friendship list per token is kept in cachedFriendships
 * and refreshed by a background long poll: startPollingIfNotAlready runs listWhenChanged on a
 * virtual-thread executor, stores a successful result in the cache and, if the token is in
 * keepPolling, starts the next poll from the completion handler. runningFriendshipServerPollings
 * holds the in-flight poll per token, so concurrent callers share one request. onFriendChanged
 * turns continuous polling on, and shutdown clears keepPolling so each loop ends after its current
 * request.
 */
package ch.jaldania.client.services.connectors.server.implementations;

import ch.jaldania.client.services.connectors.server.AbstractServerConnector;
import ch.jaldania.client.services.connectors.server.ConnectionInfo;
import ch.jaldania.client.services.helpers.CrowCompletableFuture;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;
import ch.jaldania.client.services.helpers.WhenChanged;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.state.login.ServerAuthenticationToken;
import ch.jaldania.common.interfaces.FriendshipServerInterface;
import ch.jaldania.common.models.optionals.OptionalString;
import ch.jaldania.common.models.user.Friendship;
import ch.jaldania.common.models.user.User;
import ch.jaldania.common.services.Constants;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.lang.invoke.MethodHandles;
import java.net.ConnectException;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class FriendshipServerConnector extends AbstractServerConnector implements FriendshipServerInterface {
    /**
     * Ten percent longer than MAX_CONNECTION_DURATION, which is the wait passed to
     * getValueIfChanged; for example 60 s here would give 66 s.
     */
    private static final Duration WHEN_CHANGED_TIMEOUT_DURATION = Constants.MAX_CONNECTION_DURATION
            .multipliedBy(11)
            .dividedBy(10);
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Latest friendship list and ETag entry per token; it is built with listFriendshipsNow, which
     * fetches a list directly, and is updated by valueChanged when a poll returns.
     */
    private final WhenChanged<ServerAuthenticationToken, List<Friendship>> cachedFriendships = new WhenChanged<>(this::listFriendshipsNow);
    /**
     * At most one running poll per token; the entry is removed when its poll completes, before any
     * restart.
     */
    private final ConcurrentHashMap<ServerAuthenticationToken, CompletionStage<List<Friendship>>> runningFriendshipServerPollings = new ConcurrentHashMap<>();
    /**
     * Tokens whose poll restarts after each completion; only onFriendChanged adds to it and only
     * shutdown clears it.
     */
    private final ConcurrentHashMap.KeySetView<ServerAuthenticationToken, ?> keepPolling = ConcurrentHashMap.newKeySet();
    /**
     * Each poll blocks one virtual thread for up to WHEN_CHANGED_TIMEOUT_DURATION.
     */
    private final ExecutorService executorService = ThreadPoolHelper.newVirtualThreadExecutor("friendship-server-connector");

    @Inject
    public FriendshipServerConnector(ConnectionInfo connectionInfo, ShutdownService shutdownService) {
        this(connectionInfo, HttpClient::newHttpClient, shutdownService);
    }

    FriendshipServerConnector(ConnectionInfo connectionInfo, Supplier<HttpClient> httpClientFactory, ShutdownService shutdownService) {
        super(connectionInfo, httpClientFactory);
        // Clearing the set makes the restart check in the completion handler fail, so polling
        // loops stop after their in-flight request.
        shutdownService.onShutdown(keepPolling::clear);
    }

    public Optional<User> findFriend(String mail, String authenticationToken) {
        return apiCallOptional(User.class, mail, authenticationToken);
    }

    public Optional<User> getFriend(long id, String authenticationToken) {
        return apiCallOptional(User.class, id, authenticationToken);
    }

    public Friendship addFriend(User user, String authenticationToken) {
        return apiCall(Friendship.class, user, authenticationToken);
    }

    public WhenChanged.Entry<List<Friendship>> listFriendshipsWithETag(ServerAuthenticationToken serverAuthenticationToken) {
        // Ensures a background poll is running before reading the cached entry; without
        // onFriendChanged that poll runs once and is not restarted.
        startPollingIfNotAlready(serverAuthenticationToken);
        return cachedFriendships.getCurrentValue(serverAuthenticationToken);
    }

    public List<Friendship> listFriendships(ServerAuthenticationToken serverAuthenticationToken) {
        return listFriendshipsWithETag(serverAuthenticationToken).getValue();
    }

    @VisibleForTesting
    List<Friendship> listFriendshipsNow(ServerAuthenticationToken serverAuthenticationToken) {
        // List.of rejects a null array or null elements with NullPointerException, and the list is
        // immutable.
        return List.of(list(serverAuthenticationToken.get()));
    }

    @Deprecated
    public Friendship[] list(String authenticationToken) {
        return apiCall(Friendship[].class, authenticationToken);
    }

    public WhenChanged.Entry<List<Friendship>> listFriendshipsWhenChangedWithETag(Optional<String> eTag, ServerAuthenticationToken serverAuthenticationToken) {
        startPollingIfNotAlready(serverAuthenticationToken);
        // join blocks the caller until the future from getValueIfChanged completes; failures are
        // passed to handleListFriendshipsException.
        return cachedFriendships.getValueIfChanged(serverAuthenticationToken, eTag, this::handleListFriendshipsException, Constants.MAX_CONNECTION_DURATION).join();
    }

    private void handleListFriendshipsException(Throwable throwable) {
        // Only the direct cause is checked; a ConnectException as the throwable itself or nested
        // deeper is logged as an error.
        if (throwable.getCause() instanceof ConnectException) {
            // The server can't be reached; only warn and try again.
            logger.warn("Connection to server failed, will try again: " + throwable.getCause().getMessage());
        } else {
            logger.error("Could not list friendships when it changes", throwable);
        }
    }

    private void startPollingIfNotAlready(ServerAuthenticationToken serverAuthenticationToken) {
        // computeIfAbsent makes check-and-start atomic per token, so concurrent callers start only
        // one poll.
        runningFriendshipServerPollings.computeIfAbsent(serverAuthenticationToken, token -> {
            CompletionStage<List<Friendship>> whenChanged = CrowCompletableFuture.supplyOn(executorService, () -> listFriendshipsWhenChangedBlocking(serverAuthenticationToken));
            whenChanged.whenComplete((List<Friendship> friendships, @Nullable Throwable exception) -> {
                        // Removed first so the restart call at the end of this handler can insert
                        // a new poll for the same token.
                        runningFriendshipServerPollings.remove(serverAuthenticationToken);
                        if (exception != null) {
                            // On failure the cache keeps its previous value, and the next poll
                            // still starts right away if the token is in keepPolling.
                            logger.error("Could not list friendships when it changes", exception);
                        } else {
                            // A successful poll must yield a list; the cache update lets listeners
                            // registered via onChange see the change.
                            cachedFriendships.valueChanged(serverAuthenticationToken, Objects.requireNonNull(friendships));
                        }
                        if (keepPolling.contains(serverAuthenticationToken)) {
                            startPollingIfNotAlready(serverAuthenticationToken);
                        }
                    }
            );
            return whenChanged;
        });
    }

    public void onFriendChanged(ServerAuthenticationToken serverAuthenticationToken, Runnable action) {
        // Added before starting the poll, so its completion handler already sees the token and
        // restarts it.
        keepPolling.add(serverAuthenticationToken);
        startPollingIfNotAlready(serverAuthenticationToken);
        cachedFriendships.onChange(serverAuthenticationToken, action);
    }

    private List<Friendship> listFriendshipsWhenChangedBlocking(ServerAuthenticationToken serverAuthenticationToken) {
        // Same null and immutability rules as listFriendshipsNow.
        return List.of(listWhenChanged(serverAuthenticationToken.get()));
    }

    @Deprecated
    public Friendship[] listWhenChanged(String authenticationToken) {
        // Uses the longer WHEN_CHANGED timeout instead of the default used by list.
        return apiCall(Friendship[].class, WHEN_CHANGED_TIMEOUT_DURATION, authenticationToken);
    }

    public void setStorageLimit(User friend, long limit, String authenticationToken) {
        apiCallOptional(Void.class, friend, limit, authenticationToken);
    }

    public void deleteFriend(User user, String authenticationToken) {
        apiCallOptional(Void.class, user, authenticationToken);
    }

    public OptionalString getLetterboxPostUrl(long friendId, String authenticationToken) {
        // Always throws; getLetterboxPostUrl2 is the variant that sends the request.
        throw new IllegalStateException("Wrong version of method called");
    }

    public Optional<String> getLetterboxPostUrl2(long friendId, String authenticationToken) {
        return apiCallOptional(String.class, friendId, authenticationToken);
    }

    public String[] getLetterboxFetchUrls(String authenticationToken) {
        return apiCall(String[].class, authenticationToken);
    }

    public String[] getLetterboxFetchUrlsWhenChanged(String[] knownLetterboxFetchUrls, String authenticationToken) {
        // Passes the URLs already known along with the longer WHEN_CHANGED timeout, like
        // listWhenChanged.
        return apiCall(String[].class, WHEN_CHANGED_TIMEOUT_DURATION, knownLetterboxFetchUrls, authenticationToken);
    }

    public void inviteFriend(String mail, String authenticationToken) {
        apiCallOptional(Void.class, mail, authenticationToken);
    }
}
