/*
 * Finds addresses where friends can be reached and verifies each one with a challenge-signed HTTP
 * ping. Candidate addresses come from two places: the addresses stored on a User, used only if
 * they were updated within the last 30 minutes, and UDP hello datagrams from the local network on
 * friendFinderPort. init opens the UDP listener, reports this client's IP to the server and tests
 * every new friend's addresses on virtual threads. Each verified address goes to observers as a
 * FriendConnectionInfo. shoutHello broadcasts a hello; a friend's non-ACK hello is answered with
 * an ACK hello. close stops the listener.
 */
package ch.jaldania.client.services.connectors.client.details;

import ch.jaldania.architecture.GuardedBy;
import ch.jaldania.architecture.GuardedByLock;
import ch.jaldania.architecture.LockObject;
import ch.jaldania.client.routes.Routes;
import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.connectors.client.details.connections.PushToClientConnection;
import ch.jaldania.client.services.connectors.server.implementations.ApplicationServerConnector;
import ch.jaldania.client.services.helpers.CrowCompletableFuture;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.state.login.LoggedInUser;
import ch.jaldania.client.services.state.login.ServerAuthenticationToken;
import ch.jaldania.common.clients.services.DaemonInfo;
import ch.jaldania.common.models.user.User;
import ch.jaldania.common.models.user.UserInfo;
import ch.jaldania.common.services.IPService;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.StandardSocketOptions;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.UnsupportedAddressTypeException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FriendFinder {

    /**
     * Also sets the address age limit: 3 minutes times 10 gives 30 minutes.
     */
    public static final Duration INTERVAL = Duration.ofMinutes(3);
    private static final String PORT_PROPERTY = "client-client-port";
    private static final String DEFAULT_PORT = "58325";
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final Duration MAXIMUM_ADDRESSES_AGE = INTERVAL.multipliedBy(10);
    private final CopyOnWriteArrayList<Consumer<FriendConnectionInfo>> observers = new CopyOnWriteArrayList<>();
    private final ConnectionFactory connectionFactory;
    private final LoggedInUser user;
    private final PeerAuthentication peerAuthentication;
    /**
     * Friends already handled by init; addIfAbsent relies on UserInfo equality, so calling init
     * again with the same list tests no addresses a second time.
     */
    private final CopyOnWriteArrayList<UserInfo> friends = new CopyOnWriteArrayList<>();
    private final HttpClient httpClient;
    private final ApplicationServerConnector applicationServerConnector;
    private final ServerAuthenticationToken serverAuthenticationToken;
    private final LockObject socketLock = new LockObject();
    /**
     * Set at most once, under socketLock, by initSocket; close also takes the lock.
     */
    @GuardedBy(lock = GuardedByLock.EXPLICIT_OBJECT, lockObjectName = "socketLock")
    @Nullable
    private DatagramChannel channel;
    private final int friendFinderPort;
    private final int daemonPort;
    /**
     * Runs connection tests, hello handling and observer calls; it is shut down through
     * ShutdownService, registered in the constructor.
     */
    private final ExecutorService executorService = ThreadPoolHelper.newVirtualThreadExecutor("friend-finder");


    public FriendFinder(
            ConnectionFactory connectionFactory,
            LoggedInUser loggedInUser,
            PeerAuthentication peerAuthentication,
            ServerAuthenticationToken serverAuthenticationToken,
            ApplicationServerConnector applicationServerConnector, ShutdownService shutdownService
    ) {
        this.connectionFactory = connectionFactory;
        this.user = loggedInUser;
        this.peerAuthentication = peerAuthentication;
        this.serverAuthenticationToken = serverAuthenticationToken;
        this.applicationServerConnector = applicationServerConnector;
        // The same port is used for listening and as the destination of every hello, so peers must
        // use the same value; a non-numeric property makes the constructor throw
        // NumberFormatException.
        this.friendFinderPort = Integer.parseInt(System.getProperty(PORT_PROPERTY, DEFAULT_PORT));
        this.daemonPort = DaemonInfo.calculatePort();
        this.httpClient = HttpClient.newHttpClient();
        shutdownService.onShutdown(executorService::shutdown);
    }

    public void init(List<User> friends) {
        // The lock plus the null check mean concurrent or repeated init calls create at most one
        // socket and listener thread.
        synchronized (socketLock) {
            if (channel == null) {
                initSocket();
            }
        }
        applicationServerConnector.reportCurrentIp(serverAuthenticationToken.get());
        for (User friend : friends) {
            UserInfo friendInfo = friend.toUserInfo();
            if (this.friends.addIfAbsent(friendInfo)) {
                // Stale addresses give an empty list, so the friend is still recorded but is only
                // reached later through a local hello.
                for (String address : getCurrentAddresses(friend)) {
                    // One task per address, so a friend with several working addresses can produce
                    // several notifications.
                    executorService.submit(() -> {
                        tryConnecting(friendInfo, address);
                    });
                }
            }
        }
    }

    @VisibleForTesting
    void tryConnecting(UserInfo friendInfo, String address) {
        boolean isConnectionSuccessful = testConnection(friendInfo, address);
        if (isConnectionSuccessful) {
            notifyObservers(new FriendConnectionInfo(friendInfo, address));
        }
    }

    private Collection<String> getCurrentAddresses(User friend) {
        ZonedDateTime addressesUpdatedTime = friend.getAddressesUpdatedTime();
        // Example: addresses updated 31 minutes ago are before now minus 30 minutes and are
        // ignored; ones updated 29 minutes ago are used.
        if (addressesUpdatedTime.isBefore(createOldestAceptableAddressUpdateTime())) {
            return Collections.emptyList();
        } else {
            return friend.getAddresses();
        }
    }

    private ZonedDateTime createOldestAceptableAddressUpdateTime() {
        return ZonedDateTime.now().minus(MAXIMUM_ADDRESSES_AGE);
    }

    public boolean testConnection(UserInfo friend, String address) {
        // address must already hold scheme, host and port, as built by
        // IPService.convertToAddressString for local hellos.
        String url = address + Routes.client2clientPing(friend.id());
        var challenge = peerAuthentication.createPingChallenge();
        HttpRequest request = HttpRequest.newBuilder()
                .timeout(Duration.ofSeconds(30))
                .uri(URI.create(url))
                .setHeader("Crow-Ping-Challenge", challenge.headerValue())
                .build();
        try {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // Success needs a body of exactly "ok" and a Crow-Ping-Proof header that
            // PeerAuthentication accepts for this friend and challenge; a missing header is passed
            // on as null.
            if (response != null && "ok".equals(response.body())) {
                return peerAuthentication.isValidPingProof(friend, challenge, response.headers().firstValue("Crow-Ping-Proof").orElse(null));
            } else {
                return false;
            }
        } catch (IOException | InterruptedException e) {
            // Network errors and interruption both count as unreachable, so tryConnecting simply
            // skips the address.
            return false;
        }
    }

    private void initSocket() {
        try {
            DatagramChannel channel = DatagramChannel.open();
            this.channel = channel;
            // Binds all local addresses on friendFinderPort; if the port is taken, the catch below
            // logs a warning and no listener runs.
            channel.bind(new InetSocketAddress(friendFinderPort));

            // A dedicated thread blocks in receive; closing the channel makes receive throw, which
            // ends the loop with the info message because the channel is then closed.
            Thread thread = new Thread(() -> {
                try {
                    // 256 bytes per datagram; DatagramChannel drops whatever does not fit.
                    ByteBuffer buf = ByteBuffer.allocate(256);
                    while (channel.isOpen()) {
                        buf.clear();
                        InetSocketAddress address = (InetSocketAddress) channel.receive(buf);
                        // Flip limits decoding to the bytes just received.
                        buf.flip();
                        String received = StandardCharsets.UTF_8.decode(buf).toString();
                        // Parsing and the connection test, which can block for up to 30 seconds,
                        // run on the executor so the receive loop keeps draining datagrams.
                        CrowCompletableFuture.runAsync(() -> {
                            HelloMessage helloMessage = HelloMessage.parseFromString(received);
                            for (UserInfo friend : friends) {
                                if (friend.id() == helloMessage.userId()) {
                                    // A PushToClientConnection already reaches this friend, so no
                                    // local attempt is made, but the hello is still answered
                                    // below.
                                    if (connectionFactory.hasConnectionOfTypeTo(friend, PushToClientConnection.class)) {
                                        logger.debug("Found {} on local network at {}, but having already a direct connection", friend.mail(), address);
                                    } else {
                                        logger.info("Found " + friend.mail() + " on local network at " + address + ", trying to connect");
                                        // Connects to the sender's IP and the daemon port from the
                                        // message, not to the UDP source port.
                                        tryConnecting(friend, IPService.convertToAddressString(address.getAddress(), helloMessage.daemonPort()));
                                    }
                                    // Only non-ACK hellos are answered, so two clients exchange
                                    // one hello and one ACK instead of answering each other
                                    // forever.
                                    if (!helloMessage.isAck()) {
                                        answerToHello(address.getAddress().getHostAddress());
                                    }
                                }
                            }
                        }, executorService);
                    }
                } catch (IOException e) {
                    if (channel.isOpen()) {
                        logger.error("Error occurred listening for friend, giving up", e);
                    } else {
                        logger.info("Stopped listening for friend");
                    }
                }
            }, "crow-friend-udp-listener");
            thread.start();
        } catch (IOException e) {
            logger.warn("Could not open Port " + friendFinderPort + " to listen for friends");
        }
    }

    private void notifyObservers(FriendConnectionInfo connectionInfo) {
        for (Consumer<FriendConnectionInfo> observer : observers) {
            // Each observer runs as its own task, so observers may run concurrently and in any
            // order.
            executorService.submit(() -> {
                observer.accept(connectionInfo);
            });
        }
    }

    public void addObserver(Consumer<FriendConnectionInfo> observer) {
        observers.add(observer);
    }

    public void close() {
        synchronized (socketLock) {
            if (channel != null) {
                try {
                    // Closing wakes the listener thread blocked in receive and ends it.
                    channel.close();
                } catch (IOException e) {
                    logger.warn("Error while closing friend finder channel", e);
                }
            }
        }
    }

    public void shoutHello() {
        String broadcastMessage = new HelloMessage(user.getId(), daemonPort, false).parseToString();
        logger.debug("Shouting hello to friends on local network");
        try {
            // IPv4 broadcast on every usable interface; a failure on one address is logged and the
            // rest are still tried.
            for (InetAddress broadcastAddress : listAllBroadcastAddresses()) {
                try {
                    sendUDPMessage(broadcastMessage, broadcastAddress.getHostAddress());
                } catch (IOException | UnsupportedAddressTypeException e) {
                    logger.warn("Failed to search for friends over " + broadcastAddress + ": " + e.getMessage());
                }
            }
        } catch (SocketException e) {
            logger.error("Failed to search for friends with IPv4", e);
        }
        try {
            // IPv6 has no broadcast, so the hello goes to the multicast address ff08:: instead;
            // failures are only traced.
            sendUDPMessage(broadcastMessage, "ff08::");
        } catch (IOException | UnsupportedAddressTypeException e) {
            logger.trace("Failed to search for friends with IPv6: {}", e.getMessage());
        }
    }

    private List<InetAddress> listAllBroadcastAddresses() throws SocketException {
        List<InetAddress> broadcastList = new ArrayList<>();
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();

            // Loopback and down interfaces are skipped; getBroadcast returns null for IPv6
            // addresses, which the filter removes.
            if (networkInterface.isLoopback() || !networkInterface.isUp()) {
                continue;
            }

            networkInterface.getInterfaceAddresses().stream()
                    .map(InterfaceAddress::getBroadcast)
                    .filter(Objects::nonNull)
                    .forEach(broadcastList::add);
        }
        return broadcastList;
    }

    private void answerToHello(String friendsHost) {
        try {
            sendUDPMessage(new HelloMessage(user.getId(), daemonPort, true).parseToString(), friendsHost);
        } catch (IOException e) {
            logger.error("Failed to response to friends calling", e);
        }
    }

    private void sendUDPMessage(String broadcastMessage, String host) throws IOException {
        // A fresh channel per message, closed by try-with-resources; SO_BROADCAST is required to
        // send to a broadcast address, and the destination port is always friendFinderPort.
        try (DatagramChannel channel = DatagramChannel.open()) {
            channel.setOption(StandardSocketOptions.SO_BROADCAST, true);

            ByteBuffer buffer = ByteBuffer.wrap(broadcastMessage.getBytes(StandardCharsets.UTF_8));
            channel.send(buffer, new InetSocketAddress(InetAddress.getByName(host), friendFinderPort));
        }
    }

    @Override
    public String toString() {
        return  "FriendFinder{" +
                observers.size() + " observers" +
                ", user=" + user +
                ", friends=" + friends +
                ", authToken=" + serverAuthenticationToken +
                '}';
    }

    public record FriendConnectionInfo(UserInfo friend, String address) {
    }

    @VisibleForTesting
    record HelloMessage(long userId, int daemonPort, boolean isAck) {

        private static final String ACK_FLAG = ",ACK";

        /**
         * Example: "42,8080,ACK": dropping everything from the first comma gives 42; removing
         * "42," and then ",ACK" gives 8080; the ending ",ACK" gives isAck true. Non-numeric parts
         * throw NumberFormatException.
         */
        public static HelloMessage parseFromString(String string) {
            return new HelloMessage(
                    Long.parseLong(string.replaceAll(",.*", "")),
                    Integer.parseInt(string.replaceFirst("\\d+,", "").replaceAll(ACK_FLAG, "")),
                    string.endsWith(ACK_FLAG)
            );
        }

        public String parseToString() {
            return userId() + "," + daemonPort() + (isAck() ? ACK_FLAG : "");
        }
    }
}
