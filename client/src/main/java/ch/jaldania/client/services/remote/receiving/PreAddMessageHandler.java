package ch.jaldania.client.services.remote.receiving;

import ch.jaldania.client.services.connectors.server.FriendService;
import ch.jaldania.client.services.messages.StoreResponse;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.common.models.user.FriendLink;
import ch.jaldania.common.models.user.UserInfo;

import jakarta.enterprise.context.Dependent;

import java.util.Optional;
import java.util.Set;

/**
 * Handles pre add requests. These requests ask if a client is allowed to store some data.
 * It checks this by checking the storage limit configured for a friend.
 */
public class PreAddMessageHandler {

    private final FriendService friendService;

    public PreAddMessageHandler(FriendService friendService) {
        this.friendService = friendService;
    }

    /**
     * Checks if the given friend would not exceed its storage limit if the {@code currentStorageUsed}
     * would increase to some greater value.
     *
     * @param friend             The friend for which to check the storage limit.
     * @param currentStorageUsed The storage in bytes the friend would store with the request that should be checked.
     * @throws StoreResponse.StorageLimitReachedException If the friend would hit the limit.
     */
    public void assertStorageLimitNotExceeded(UserInfo friend, long currentStorageUsed) throws StoreResponse.StorageLimitReachedException {
        Optional<FriendLink> friendLink = friendService.findFriendLink(friend.id());
        // Reaching the limit exactly is already rejected. With a limit of 1000, a value of 1000
        // throws, while 999 passes.
        if (friendLink.orElseThrow().getStorageLimit() <= currentStorageUsed) {
            throw new StoreResponse.StorageLimitReachedException();
        }
    }

    /**
     * The handler is built only once a FriendService is available.
     */
    @Dependent
    public static class Factory implements LoggedInObjectFactory<PreAddMessageHandler> {

        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            return Set.of(FriendService.class);
        }

        @Override
        public PreAddMessageHandler build(LoggedInObjectFactory.PreRequiredTypes preRequiredTypes) {
            return new PreAddMessageHandler(//
                    preRequiredTypes.getRequiredType(FriendService.class)//
            );
        }

    }

}
