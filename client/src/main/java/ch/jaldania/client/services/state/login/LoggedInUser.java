package ch.jaldania.client.services.state.login;

import ch.jaldania.client.services.encryption.CipheringDataService;
import ch.jaldania.common.models.user.UserInfo;

/**
 * Wraps the logged-in user's info and checks passwords through the ciphering service.
 */
public class LoggedInUser {
    private final UserInfo value;
    private final CipheringDataService cipheringDataService;

    public LoggedInUser(UserInfo loggedInUser, CipheringDataService cipheringDataService) {
        this.value = loggedInUser;
        this.cipheringDataService = cipheringDataService;
    }

    public UserInfo get() {
        return value;
    }

    public long getId() {
        return value.id();
    }

    /**
     * The name reported is the mail address.
     */
    public String getName() {
        return value.mail();
    }

    /**
     * <p>Check the password of this user for its validity.</p>
     *
     * @param password The password to be checked.
     * @return <code>true</code> only if the password is correct. <code>false</code> in any other case.
     */
    public boolean checkPassword(char[] password) {
        // The mail address serves as the identity for the password check.
        return cipheringDataService.checkPassword(value.mail(), password);
    }

    @Override
    public String toString() {
        return "LoggedInUser{" +
                value +
                '}';
    }
}
