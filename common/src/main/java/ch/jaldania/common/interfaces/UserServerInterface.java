/*
 * Declares the account calls a client makes on the central server. A client first gets an
 * authentication token from createUser5 or login5 and then passes it to every call here that takes
 * one. getCypheringData2 instead names the account by mail and password hash. The numbered older
 * variants return the JSON wrappers OptionalString and OptionalByteArray, whose toOptional gives
 * the same Optional shape as the newer calls.
 */
package ch.jaldania.common.interfaces;

import ch.jaldania.common.models.optionals.OptionalByteArray;
import ch.jaldania.common.models.optionals.OptionalString;
import ch.jaldania.common.models.user.LetterboxPreference;
import ch.jaldania.common.models.user.SupportedLanguage;
import ch.jaldania.common.models.user.UserInfo;

import java.util.Optional;

/**
 * Calls of the central server about accounts: sign-up, login, language, letterbox preference and
 * ciphering data. The password passed is the hash of PasswordService, never the user's password.
 */
public interface UserServerInterface {

    /**
     * Legacy version of createUser5.
     */
    OptionalString createUser3(String mail, char[] password, String appVersion);

    /**
     * Legacy version of createUser5.
     */
    OptionalString createUser4(String mail, char[] password, String appVersion, SupportedLanguage language);

    /**
     * Returns the authentication token, or empty if the account could not be created.
     */
    Optional<String> createUser5(String mail, char[] password, String appVersion, SupportedLanguage language);

    /**
     * Names the account by the token from createUser5 or login5, not by mail and password.
     */
    void deleteUser(String authenticationToken);

    /**
     * Legacy version of login5.
     */
    OptionalString login3(String mail, char[] password, String appVersion);

    /**
     * Legacy version of login5.
     */
    OptionalString login4(String mail, char[] password, String appVersion, SupportedLanguage language);

    /**
     * Returns the authentication token, or empty if mail or password is wrong.
     */
    Optional<String> login5(String mail, char[] password, String appVersion, SupportedLanguage language);

    void setLanguage(String authenticationToken, SupportedLanguage language);

    LetterboxPreference getLetterboxPreference(String authenticationToken);

    void setLetterboxPreference(String authenticationToken, LetterboxPreference letterboxPreference);

    UserInfo getCurrentUser(String authenticationToken);

    /**
     * The public key and signing strategy are sent together here, as they are kept together on
     * User, where both are null while no key is stored.
     */
    void setCypheringDataAndPublicKey(byte[] cypheringData, byte signingStrategy, byte[] publicKey, String authenticationToken);

    /**
     * Legacy version of getCypheringData2.
     */
    OptionalByteArray getCypheringData(String mail, char[] password);

    /**
     * Unlike the token-based calls, this one needs the mail and the password hash, so it can run
     * before a token exists.
     */
    Optional<byte[]> getCypheringData2(String mail, char[] password);
}
