/*
 * Tells registered callbacks whenever a confirmed friend becomes reachable after a connection
 * change. The constructor starts a one-shot wait on the connection factory. When that wait
 * completes, checkNewConnections starts the next wait and then compares every confirmed friend's
 * reachability with the set of ids already announced. A friend is announced only when it goes from
 * unknown or unreachable to reachable. An unreachable friend is dropped from the set, so a later
 * reconnection is announced again.
 */
package ch.jaldania.client.services.connectors.client;

import ch.jaldania.architecture.ActualValueIsThreadSafe;
import ch.jaldania.client.services.connectors.server.FriendService;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.common.models.user.User;
import ch.jaldania.common.models.user.UserInfo;

import jakarta.enterprise.context.Dependent;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class NewConnectionForFriendObserver {
    @ActualValueIsThreadSafe
    private final Collection<Consumer<UserInfo>> observers = ConcurrentHashMap.newKeySet();
    @ActualValueIsThreadSafe
    private final Set<Long> userIdsWithAConnection = ConcurrentHashMap.newKeySet();
    private final ConnectionFactory connectionFactory;
    private final FriendService friendService;

    public NewConnectionForFriendObserver(ConnectionFactory connectionFactory, FriendService friendService) {
        this.connectionFactory = connectionFactory;
        this.friendService = friendService;
        // The first wait starts before any observer can be registered, so an observer added after
        // a friend was announced is not told about that friend.
        initNewConnectionCheck();
    }

    private void initNewConnectionCheck() {
        // The stage from awaitConnectionChange completes once, so each completion runs one check,
        // and the check must start the next wait itself.
        connectionFactory.awaitConnectionChange().thenRunAsync(this::checkNewConnections);
    }

    private void checkNewConnections() {
        // Starting the next wait before the loop means a change that happens while this check runs
        // still triggers another check.
        initNewConnectionCheck();
        for (User friend : friendService.getConfirmedFriends()) {
            if (connectionFactory.isReachable(friend)) {
                // Example: friend 7 is reachable on two checks in a row; the first add returns
                // true and observers run, the second returns false and nothing happens; if 7 is
                // unreachable in between, the removal below makes the next reachable check
                // announce it again.
                if (userIdsWithAConnection.add(friend.getId())) {
                    for (Consumer<UserInfo> observer : observers) {
                        // Observers run on the checking thread, so a slow callback delays the
                        // remaining friends in this check.
                        observer.accept(friend.toUserInfo());
                    }
                }
            } else {
                // Removing an absent id does nothing, so friends never announced cost nothing
                // here.
                userIdsWithAConnection.remove(friend.getId());
            }
        }
    }

    public void onNewConnection(Consumer<UserInfo> observer) {
        observers.add(observer);
    }

    @Override
    public String toString() {
        return  "NewConnectionForFriendObserver{" +
                "observers=" + observers +
                ", knownConnections=" + userIdsWithAConnection +
                ", connectionFactory=" + connectionFactory +
                ", friendService=" + friendService +
                '}';
    }

    /**
     * Declares ConnectionFactory and FriendService as prerequisites; build then takes both from
     * the supplied PreRequiredTypes.
     */
    @Dependent
    public static class Factory implements LoggedInObjectFactory<NewConnectionForFriendObserver> {

        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            return Set.of(ConnectionFactory.class, FriendService.class);
        }

        @Override
        public NewConnectionForFriendObserver build(PreRequiredTypes preRequiredTypes) {
            return new NewConnectionForFriendObserver(
                    preRequiredTypes.getRequiredType(ConnectionFactory.class),
                    preRequiredTypes.getRequiredType(FriendService.class)
            );
        }
    }
}
