/*
 * JSON view of one friend: the user id and mail, a type string, the connection quality and a
 * storage limit in each direction. The fields are final and set only by the two constructors.
 */
package ch.jaldania.client.viewmodels;

import ch.jaldania.common.models.user.User;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

public class Friend {
    @JsonProperty
    @NotNull
    private final long id;

    @JsonProperty
    @NotNull
    private final String mail;

    @JsonProperty
    @NotNull
    private final String type;

    @JsonProperty
    @NotNull
    private final ConnectionQuality connectionQuality;

    @JsonProperty
    @NotNull
    private final long storageLimitFromFriend;

    @JsonProperty
    @NotNull
    private final long storageLimitToFriend;

    /**
     * Placeholder values for the no-argument form: id -1, empty mail and type, a disconnected
     * quality without force-send (quality 0) and both limits 0.
     */
    public Friend() {
        this.id = -1;
        this.mail = "";
        this.type = "";
        this.connectionQuality = ConnectionQuality.disconnected(false);
        this.storageLimitFromFriend = 0L;
        this.storageLimitToFriend = 0L;
    }

    /**
     * The id and mail are read from the User once, so later changes to that user do not show up in
     * this view.
     */
    public Friend(User user, @NotNull String type, @NotNull ConnectionQuality connectionQuality, long storageLimitFromFriend, long storageLimitToFriend) {
        this.id = user.getId();
        this.mail = user.getMail();
        this.type = type;
        this.connectionQuality = connectionQuality;
        this.storageLimitFromFriend = storageLimitFromFriend;
        this.storageLimitToFriend = storageLimitToFriend;
    }

    /**
     * The two storage limits are left out of this string.
     */
    @Override
    public String toString() {
        return "Friend{" +
                "id=" + id +
                ", mail='" + mail + '\'' +
                ", type='" + type + '\'' +
                ", connectionQuality=" + connectionQuality +
                '}';
    }
}
