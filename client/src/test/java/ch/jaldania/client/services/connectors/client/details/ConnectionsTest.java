/*
 * Exercises the connections used between friends. It checks that
 * GetPolledFromClientConnectingStrategy replaces a closed cache connection, that a closed
 * GetPolledFromClientCacheConnection fails sends and hands out no entry whose send close failed,
 * and that an open-request connection reports cancellation. It also checks that
 * PushToServerConnection and PollFromClientConnectingStrategy leave the thread's interrupt flag
 * set. State is observed through toString and isOpen, and an InjectableHttpClient stub takes the
 * place of the network.
 */
package ch.jaldania.client.services.connectors.client.details;

import ch.jaldania.client.services.connectors.client.details.Connection.SendResult;
import ch.jaldania.client.services.connectors.client.details.connections.GetPolledFromClientCacheConnection;
import ch.jaldania.client.services.connectors.client.details.connections.GetPolledFromClientOpenRequestConnection;
import ch.jaldania.client.services.connectors.client.details.connections.PushToServerConnection;
import ch.jaldania.client.services.connectors.client.details.strategies.GetPolledFromClientConnectingStrategy;
import ch.jaldania.client.services.connectors.client.details.strategies.PollFromClientConnectingStrategy;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.state.login.LoggedInUser;
import ch.jaldania.common.models.user.UserInfo;
import ch.jaldania.common.services.InjectableHttpClient;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConnectionsTest {

    private static final UserInfo FRIEND = new UserInfo(2, "friend@connections.test");

    @Test
    void aClosedCacheConnectionIsReplacedAtTheNextPoll() {
        List<Connection<?>> connections = new ArrayList<>();
        // The strategy reports each new connection through the callback, which collects it in
        // connections.
        var strategy = new GetPolledFromClientConnectingStrategy(connections::add);
        strategy.newPolling(FRIEND.id());
        // Only the cache connections created by the first poll are closed.
        connections.stream().filter(c -> c instanceof GetPolledFromClientCacheConnection).forEach(Connection::close);

        strategy.newPolling(FRIEND.id());

        // Exactly one open cache connection is expected: the replacement, with the closed one
        // still in the list.
        assertEquals(1, connections.stream().filter(c -> c instanceof GetPolledFromClientCacheConnection && c.isOpen()).count());
    }

    @Test
    void aSendAfterCloseFailsAtOnce() {
        var connection = new GetPolledFromClientCacheConnection(FRIEND.id());
        connection.close();

        // The preemptive timeout makes the test fail if a send on a closed connection blocks
        // waiting for a poll.
        assertEquals(SendResult.PROBABLY_PERMANENT_FAILURE, assertTimeoutPreemptively(Duration.ofSeconds(5), () -> connection.send(new byte[]{1})));
    }

    @Test
    void aPollAfterCloseTakesNoEntryThatCloseFailed() throws Exception {
        var connection = new GetPolledFromClientCacheConnection(FRIEND.id());
        // The send runs on another thread because it is expected to wait for a poll while its
        // entry sits in the cache.
        var sent = CompletableFuture.supplyAsync(() -> connection.send(new byte[]{1}));
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            while (!connection.toString().contains("cacheSize=1")) Thread.sleep(10);
        });
        connection.close();

        assertEquals(SendResult.PROBABLY_PERMANENT_FAILURE, sent.get(5, TimeUnit.SECONDS));
        // The entry whose send was failed by close must not be handed to a later poll.
        assertTrue(connection.getFromCache().isEmpty());
    }

    @Test
    void aClosedOpenRequestShowsAsCancelled() {
        var connection = new GetPolledFromClientOpenRequestConnection(FRIEND.id());
        connection.close();

        assertTrue(connection.toString().contains("GOT CANCELLED"), connection.toString());
    }

    @Test
    void anInterruptStaysSetAfterSendingAndPolling() {
        var httpClient = new InjectableHttpClient() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> responseBodyHandler) throws InterruptedException {
                // Only /letterbox requests get an answer; any other request throws
                // InterruptedException, which is how the poll side meets an interrupt.
                if (request.uri().getPath().startsWith("/letterbox")) {
                    // The server asks for a back-off while the sending thread is being interrupted
                    Thread.currentThread().interrupt();
                    // The proxy answers statusCode with 200, body with the JSON as bytes, and
                    // every other method with null.
                    return (HttpResponse<T>) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpResponse.class}, (proxy, method, args) -> switch (method.getName()) {
                        case "statusCode" -> 200;
                        case "body" -> "{\"addSuccessful\":true,\"secondsNotToSendNewData\":1}".getBytes(StandardCharsets.UTF_8);
                        default -> null;
                    });
                }
                throw new InterruptedException();
            }
        };
        var pushToServer = new PushToServerConnection(httpClient, FRIEND, null, "http://localhost/letterbox");
        assertEquals(SendResult.SUCCESS, pushToServer.send(new byte[]{1}));
        // Thread.interrupted reads and clears the flag, so the polling part starts uninterrupted.
        assertTrue(Thread.interrupted(), "interrupt lost while sleeping for the back-off");

        var loggedInUser = new LoggedInUser(new UserInfo(1, "me@connections.test"), null);
        // A fixed authorization lets polling reach the HTTP client, where the stub throws.
        var peerAuthentication = new PeerAuthentication(null, null, loggedInUser) {
            @Override
            public String createPollAuthorization(long recipient) {
                return "authorization";
            }
        };
        var friendFinder = new FriendFinder(null, loggedInUser, peerAuthentication, null, null, new ShutdownService());
        var pollFromClient = new PollFromClientConnectingStrategy(friendFinder, null, loggedInUser, peerAuthentication, httpClient);
        // The address is never contacted: the stub throws InterruptedException on the first
        // request.
        pollFromClient.connectToAddress(new FriendFinder.FriendConnectionInfo(FRIEND, "http://localhost:1"));
        // This clears the flag again, so the interrupt does not leak into later tests on this
        // thread.
        assertTrue(Thread.interrupted(), "interrupt lost while polling");
    }
}
