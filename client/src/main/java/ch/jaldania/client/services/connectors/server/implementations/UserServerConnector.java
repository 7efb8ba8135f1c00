/*
 * Client connector for user account calls: registration, login, language, letterbox preference,
 * user info and ciphering data. Most methods forward their arguments to the inherited apiCall or
 * apiCallOptional helpers. Methods returning OptionalString or OptionalByteArray always throw
 * IllegalStateException, and the numbered variants returning java.util.Optional carry the request.
 * The letterbox preference is cached together with its token in a single AtomicReference shared by
 * its getter and setter.
 */
package ch.jaldania.client.services.connectors.server.implementations;

import ch.jaldania.client.services.connectors.server.AbstractServerConnector;
import ch.jaldania.client.services.connectors.server.ConnectionInfo;
import ch.jaldania.common.interfaces.UserServerInterface;
import ch.jaldania.common.models.optionals.OptionalByteArray;
import ch.jaldania.common.models.optionals.OptionalString;
import ch.jaldania.common.models.user.LetterboxPreference;
import ch.jaldania.common.models.user.SupportedLanguage;
import ch.jaldania.common.models.user.UserInfo;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.net.http.HttpClient;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;

@ApplicationScoped
public class UserServerConnector extends AbstractServerConnector implements UserServerInterface {
    /**
     * One cached value, with the token it was loaded or set with. Null means it has not been
     * loaded yet.
     */
    private final AtomicReference<Map.@Nullable Entry<String, LetterboxPreference>> cachedLetterboxPreference = new AtomicReference<>();

    @Inject
    public UserServerConnector(ConnectionInfo connectionInfo) {
        super(connectionInfo, HttpClient::newHttpClient);
    }

    public OptionalString createUser3(String mail, char[] password, String appVersion) {
        // Always throws; createUser5 is the variant that sends the request.
        throw new IllegalStateException("Wrong version of method called");
    }

    public OptionalString createUser4(String mail, char[] password, String appVersion, SupportedLanguage language) {
        // Always throws, like createUser3.
        throw new IllegalStateException("Wrong version of method called");
    }

    public Optional<String> createUser5(String mail, char[] password, String appVersion, SupportedLanguage language) {
        return apiCallOptional(String.class, mail, password, appVersion, language);
    }

    public void deleteUser(String authenticationToken) {
        apiCallOptional(Void.class, authenticationToken);
    }

    /**
     * Always throws; login5 is the variant that sends the request.
     */
    public OptionalString login3(String mail, char[] password, String appVersion) {
        throw new IllegalStateException("Wrong version of method called");
    }

    /**
     * Always throws, like login3.
     */
    public OptionalString login4(String mail, char[] password, String appVersion, SupportedLanguage language) {
        throw new IllegalStateException("Wrong version of method called");
    }

    public Optional<String> login5(String mail, char[] password, String appVersion, SupportedLanguage language) {
        return apiCallOptional(String.class, mail, password, appVersion, language);
    }

    /**
     * Delegates to login5 unchanged, returning its Optional as is.
     */
    public Optional<String> doLogin(String mail, char[] password, String appVersion, SupportedLanguage language) {
        return login5(mail, password, appVersion, language);
    }

    public void setLanguage(String authenticationToken, SupportedLanguage language) {
        apiCallOptional(Void.class, authenticationToken, language);
    }

    /**
     * synchronized, so concurrent first callers make only one request. After that, the cached
     * value is returned for the same token without a server call; another token loads its own.
     */
    public synchronized LetterboxPreference getLetterboxPreference(String authenticationToken) {
        Map.Entry<String, LetterboxPreference> letterboxPreference = cachedLetterboxPreference.get();
        // Tokens are compared with equals; for example with token A cached, a call with B loads B
        // and replaces A, so a later call with A fetches again.
        if (letterboxPreference == null || !letterboxPreference.getKey().equals(authenticationToken)) {
            // If apiCall throws, nothing is stored and the previous entry stays cached.
            letterboxPreference = Map.entry(authenticationToken, apiCall(LetterboxPreference.class, authenticationToken));
            cachedLetterboxPreference.set(letterboxPreference);
        }
        return letterboxPreference.getValue();
    }

    public void setLetterboxPreference(String authenticationToken, LetterboxPreference letterboxPreference) {
        // The cache is set before the request is sent, so getLetterboxPreference returns the new
        // value for this token even if the request does not complete; this method is not
        // synchronized.
        cachedLetterboxPreference.set(Map.entry(authenticationToken, letterboxPreference));
        apiCallOptional(Void.class, authenticationToken, letterboxPreference);
    }

    public UserInfo getCurrentUser(String authenticationToken) {
        return apiCall(UserInfo.class, authenticationToken);
    }

    public void setCypheringDataAndPublicKey(byte[] cypheringData, byte signingStrategy, byte[] publicKey, String authenticationToken) {
        // The signing strategy byte travels with the ciphering data and public key in a single
        // request.
        apiCallOptional(Void.class, cypheringData, signingStrategy, publicKey, authenticationToken);
    }

    public OptionalByteArray getCypheringData(String mail, char[] password) {
        // Always throws; getCypheringData2 is the variant that sends the request.
        throw new IllegalStateException("Wrong version of method called");
    }

    public Optional<byte[]> getCypheringData2(String mail, char[] password) {
        // No token is passed: the lookup uses the mail and password directly.
        return apiCallOptional(byte[].class, mail, password);
    }
}
