package ch.jaldania.client.services.connectors.client.details;

import ch.jaldania.common.models.user.User;

import java.util.List;

public interface ConnectingStrategy {

    /**
     * Must check connectivity once in this function and should keep checking in the background as long as {@link #close} has not been called
     */
    void init(List<User> initialFriendList);

    /**
     * Ends the background checking that init started.
     */
    void close();
}
