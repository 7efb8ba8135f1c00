/*
 * Logs a user in, or signs one up, against the user server and, on success, sets up the logged-in
 * state. performLogin and performSignup each derive a server credential from the mail and
 * password. They pass a server call and a ciphering-data task to ParallelRunnerHelper, and its
 * combiner ends in handleSuccessfulLogin. That method fetches the current user and builds the
 * encryption and signing services. It then installs the login in LoginStatus, runs a callback that
 * saves the ciphering data, and finally writes the autologin settings.
 */
package ch.jaldania.client.services.login;

import ch.jaldania.client.services.config.CrowConfigurationService;
import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.connectors.server.FriendService;
import ch.jaldania.client.services.connectors.server.implementations.UserServerConnector;
import ch.jaldania.client.services.db.PublicKeysStorage;
import ch.jaldania.client.services.encryption.CipheringDataService;
import ch.jaldania.client.services.encryption.SigningService;
import ch.jaldania.client.services.helpers.MaybeResult;
import ch.jaldania.client.services.helpers.ParallelRunnerHelper;
import ch.jaldania.client.services.messages.AddCipheringDataAndPublicKeyMessage;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.client.services.state.login.LoggedInUser;
import ch.jaldania.client.viewmodels.config.UserConfig;
import ch.jaldania.common.clients.db.entities.EncryptedCipheringData;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.models.user.UserInfo;
import ch.jaldania.common.services.Constants;
import ch.jaldania.common.services.JsonService;
import ch.jaldania.common.services.PasswordService;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Dependent
public class LoginService {

	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	/**
	 * Shared empty result returned when the server rejects the login or the ciphering data cannot
	 * be decrypted.
	 */
	private static final Optional<UserInfo> EMPTY_USER_INFO = Optional.empty();

	private final UserServerConnector userServerConnector;
	private final PasswordService passwordService;
	private final LoginStatus loginStatus;
	private final CrowConfigurationService configService;
	private final JaldaNiaPaths jaldaNiaPaths;
	private final JsonService jsonService;
	private final PublicKeysStorage publicKeysStorage;

	@Inject
	public LoginService(UserServerConnector userServerConnector, PasswordService passwordService, LoginStatus loginStatus,
						CrowConfigurationService configService, JaldaNiaPaths jaldaNiaPaths,
						PublicKeysStorage publicKeysStorage) {
		this.userServerConnector = userServerConnector;
		this.passwordService = passwordService;
		this.loginStatus = loginStatus;
		this.configService = configService;
		this.jaldaNiaPaths = jaldaNiaPaths;
		// The JSON service comes from JsonService.get() rather than from injection; it is only
		// handed on to CipheringDataService.loadExisting.
		this.jsonService = JsonService.get();
		this.publicKeysStorage = publicKeysStorage;
	}

	/**
	 * Returns the logged-in user, or empty on failure. loadExisting gets a supplier that fetches
	 * the ciphering data from the server with the same hashed credential. Each
	 * password.toCharArray() call builds a new array, so no two steps share one.
	 */
	public Optional<UserInfo> performLogin(String mail, String password, boolean setAutologinTo) {
		char[] serverLogin = createServerLogin(mail, password.toCharArray());
		return ParallelRunnerHelper.run(
			() -> userServerConnector.doLogin(mail, serverLogin, Constants.APP_VERSION, configService.getLanguage()),
			() -> CipheringDataService.loadExisting(jaldaNiaPaths, jsonService, password.toCharArray(), mail,
				() -> userServerConnector.getCypheringData2(mail, serverLogin)),
			loginFailedHandler((cipheringDataService, crowServerAuthenticationToken) -> {
				// Saving is deferred to the consumer from cipheringDataStorer because it needs
				// services from the injector that handleSuccessfulLogin creates later.
				return handleSuccessfulLogin(mail, password.toCharArray(), setAutologinTo,
					crowServerAuthenticationToken, cipheringDataService, cipheringDataStorer(mail, password, crowServerAuthenticationToken, cipheringDataService));
			})
		);
	}

	/**
	 * Creates the account while a fresh ciphering data set is drafted. If a token comes back, it
	 * goes through handleSuccessfulLogin, where the drafted data is then saved.
	 */
	public Optional<UserInfo> performSignup(String mail, String password, boolean setAutologinTo) {
		char[] serverLogin = createServerLogin(mail, password.toCharArray());
		return ParallelRunnerHelper.run(
			() -> userServerConnector.createUser5(mail, serverLogin, Constants.APP_VERSION, configService.getLanguage()),
			() -> CipheringDataService.draftNew(jaldaNiaPaths),
			(crowServerAuthenticationToken, cipheringDataService) -> {
				// Without a token the drafted ciphering data is dropped: nothing is saved and no
				// login state is set.
				if (crowServerAuthenticationToken.isEmpty()) {
					return Optional.empty();
				}

				return handleSuccessfulLogin(mail, password.toCharArray(), setAutologinTo,
					crowServerAuthenticationToken.get(), cipheringDataService, cipheringDataStorer(mail, password, crowServerAuthenticationToken.get(), cipheringDataService));
			}
		);
	}

	/**
	 * The token is checked before the ciphering result is unwrapped, so a decryption failure is
	 * logged and becomes empty instead of being thrown. With no token the ciphering result is
	 * never looked at.
	 */
	private BiFunction<Optional<String>, MaybeResult<CipheringDataService, CipheringDataService.AuthenticationFailedException>, Optional<UserInfo>> loginFailedHandler(
		BiFunction<CipheringDataService, String, Optional<UserInfo>> successfulLoginHandler
	) {
		return (crowServerAuthenticationToken, cipheringDataServiceResult) -> {
			if (crowServerAuthenticationToken.isPresent()) {
				CipheringDataService cipheringDataService;
				try {
					cipheringDataService = cipheringDataServiceResult.get();
				} catch (CipheringDataService.AuthenticationFailedException e) {
					logger.error("Server authentication succeeded but could not decrypt ciphering data", e);
					return EMPTY_USER_INFO;
				}

				return successfulLoginHandler.apply(cipheringDataService, crowServerAuthenticationToken.get());
			}

			return EMPTY_USER_INFO;
		};
	}

	/**
	 * Builds the step that saves the ciphering data under the password. saveWithPassword gets the
	 * confirmed friends from FriendService and a sender that force-sends an
	 * AddCipheringDataAndPublicKeyMessage to a receiver. It also gets an uploader that stores the
	 * encrypted data and public key on the user server with the session token.
	 */
	private Consumer<LoggedInInjector> cipheringDataStorer(String mail, String pw, String crowServerAuthenticationToken, CipheringDataService cipheringDataService) {
		return loggedInInjector -> cipheringDataService.saveWithPassword(mail, pw.toCharArray(),
			() -> loggedInInjector.getInstance(FriendService.class).getConfirmedFriends(),
			(encryptedCipheringData, signingStrategyId, rawPublicKey, receiver) -> loggedInInjector.getInstance(ConnectionFactory.class)
				.forceSend(new AddCipheringDataAndPublicKeyMessage(new EncryptedCipheringData(encryptedCipheringData), signingStrategyId, rawPublicKey), receiver),
			(encryptedCipheringData, signingStrategyId, rawPublicKey) -> userServerConnector.setCypheringDataAndPublicKey(encryptedCipheringData, signingStrategyId, rawPublicKey, crowServerAuthenticationToken)
		);
	}

	private char[] createServerLogin(String mail, char[] password) {
		// The salt is the SHA-256 of the mail, so it depends only on the mail and is the same on
		// every call for that mail.
		return passwordService.createHashWithConstantSalt(password, sha256(mail));
	}

	/**
	 * Settings failures are only logged, so they never turn a successful login into a failed one.
	 */
	private void afterSuccessfulLogin(String mail, char[] password, boolean setAutologinTo) {
		configureAutologin(mail, password, setAutologinTo);
		try {
			configService.storeEverLoggedIn();
		} catch (IOException e) {
			logger.warn("Could not store that we ever logged in", e);
		}
	}

	private void configureAutologin(String mail, char[] password, boolean setAutologinTo) {
		// True stores mail and password as the autologin user; false stores null to clear any
		// earlier one.
		if (setAutologinTo) {
			try {
				configService.storeUserConfig(new UserConfig(mail, password));
			} catch (IOException e) {
				logger.error("Could not configure autologin", e);
			}
		} else {
			try {
				configService.storeUserConfig(null);
			} catch (IOException e) {
				logger.error("Could not disable autologin", e);
			}
		}
	}

	private Optional<UserInfo> handleSuccessfulLogin(String mail, char[] password, boolean setAutologinTo,
													 String crowServerAuthenticationToken,
													 CipheringDataService cipheringDataService,
													 Consumer<LoggedInInjector> afterLoggedInInjectorCreation) {
		return ParallelRunnerHelper.run(() ->
				userServerConnector.getCurrentUser(crowServerAuthenticationToken),
			cipheringDataService::buildEncryptionService,
			(currentUser, encryptionService) -> {
				// Public keys needed by the signing service are looked up through
				// publicKeysStorage.
				SigningService signingService = cipheringDataService.buildSigningService(currentUser, publicKeysStorage::getFor);
				// setNewLogin eagerly loads the injector and makes it current before the callback
				// runs, so the callback can get FriendService and ConnectionFactory from it.
				LoggedInInjector injector = loginStatus.setNewLogin(encryptionService, signingService, crowServerAuthenticationToken, new LoggedInUser(currentUser, cipheringDataService));
				afterLoggedInInjectorCreation.accept(injector);
				// Autologin and the ever-logged-in flag are written only after the login is
				// installed and the ciphering data step has returned.
				afterSuccessfulLogin(mail, password, setAutologinTo);
				return Optional.of(currentUser);
			});
	}

	private byte[] sha256(String input) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// Hashes the UTF-8 bytes of the input into a 32-byte digest.
			return digest.digest(input.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			// Every JVM comes with SHA-256, so if it doesn't then this is not a JVM and it's broken
			throw new RuntimeException(e);
		}
	}

	public void logout() {
		// The login is cleared first, so a failed config write below still leaves the user logged
		// out.
		loginStatus.logout();
		try {
			configService.storeUserConfig(null);
		} catch (IOException e) {
			// The user is already logged out, so we can just warn here
			logger.warn("Could not disable autologin", e);
		}
	}
}
