package ch.jaldania.common.models.user;

/**
 * The identity of a user: the server's id and the mail address, which is also the user name.
 *
 * @param id   the user's id on the central server
 * @param mail the user's mail address
 */
public record UserInfo(long id, String mail) {

    /**
     * Placeholder where a user is needed before the actual one is known, for example in Kryo
     * constructors.
     */
    public static final UserInfo NULL_OBJECT = new UserInfo(-1L, "");
}
