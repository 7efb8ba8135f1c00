/*
 * Tries one automatic login in the background when the application starts. Credentials come from
 * the username and password system properties when both are set, otherwise from the stored user
 * configuration. When the storage is not available yet, the login is deferred to a one-time
 * listener. awaitAutologinTried completes once the attempt has finished or been deferred, even if
 * it failed.
 */
package ch.jaldania.client.services.login;

import ch.jaldania.client.services.config.CrowConfigurationService;
import ch.jaldania.client.services.config.StorageAvailabilityService;
import ch.jaldania.client.services.helpers.CrowCompletableFuture;
import ch.jaldania.client.viewmodels.config.UserConfig;
import ch.jaldania.common.models.user.UserInfo;
import ch.jaldania.common.services.Constants;

import jakarta.annotation.Priority;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.Initialized;
import jakarta.enterprise.event.Observes;
import jakarta.inject.Inject;

import java.lang.invoke.MethodHandles;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs in automatically if the user wants to.
 */
@ApplicationScoped
public class AutoLoginService {
	private final static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private final CrowConfigurationService configurationService;
	private final LoginService loginService;
	private final StorageAvailabilityService storageAvailabilityService;
	/**
	 * Completed exactly once, in the finally block of tryAutologin.
	 */
	private final CrowCompletableFuture<Void> autologinTried = new CrowCompletableFuture<>();

	@Inject
	public AutoLoginService(CrowConfigurationService configurationService, LoginService loginService, StorageAvailabilityService storageAvailabilityService) {
		this.configurationService = configurationService;
		this.loginService = loginService;
		this.storageAvailabilityService = storageAvailabilityService;

		// The attempt runs on its own thread, so bean creation and application startup do not wait
		// for the login.
		new Thread(this::tryAutologin).start();
	}

	/**
	 * An observer of the application scope's initialization forces this bean to be created at
	 * startup.
	 */
	public void onStart(@Priority(10) @Observes @Initialized(ApplicationScoped.class) Object ignored) {
		// Observing the startup makes the bean get created, whose constructor starts the autologin
	}

	private void tryAutologin() {
		try {
			Optional<String> username = Optional.ofNullable(System.getProperty("username", null));
			Optional<String> password = Optional.ofNullable(System.getProperty("password", null));
			Optional<UserConfig> configuredUser = configurationService.getUserConfig();
			boolean setAutologinTo = true;

			// Both properties must be set; one without the other is ignored and the stored
			// configuration is used instead.
			if (username.isPresent() && password.isPresent()) {
				configuredUser = Optional.of(new UserConfig(
						username.get(),
						password.get().toCharArray()
				));
				// Logins from system properties pass false to performLogin, where configured users
				// pass true.
				setAutologinTo = false;
			}

			if (configuredUser.isPresent()) {
				if (storageAvailabilityService.isAvailable()) {
					tryLoginAndLog(configuredUser.get(), setAutologinTo);
				} else {
					logger.info("Backup directory is not available, deferring autologin until it is available again");
					// tryAutologin returns right after registering the listener, so autologinTried
					// completes before this deferred login runs.
					loginOnceStorageBecomesAvailable(configuredUser.get(), setAutologinTo);
				}
			}

		} catch (RuntimeException e) {
			// Only RuntimeExceptions are caught, which is enough to log failures before the future
			// is completed in finally.
			logger.error("Error during autologin", e);
		} finally {
			autologinTried.complete(Constants.VOID);
		}
	}

	private void loginOnceStorageBecomesAvailable(final UserConfig userConfig, final boolean setAutologinTo) {
		AtomicBoolean alreadyTriggered = new AtomicBoolean(false);
		// An anonymous class rather than a lambda, so this refers to the listener itself and it
		// can remove itself.
		storageAvailabilityService.onBecameAvailable(new Runnable() {
			@Override
			public void run() {
				// Guards against a second notification, e.g. one arriving before the removal below
				// takes effect, so the login is tried only once.
				if (alreadyTriggered.getAndSet(true)) {
					return;
				}
				storageAvailabilityService.removeBecameAvailableListener(this);
				tryLoginAndLog(userConfig, setAutologinTo);
			}
		});
	}

	private void tryLoginAndLog(UserConfig userConfig, final boolean setAutologinTo) {
		tryLogin(userConfig, setAutologinTo)
				.ifPresent(loggedInUser -> logger.info("Automatically logged in " + loggedInUser));
	}

	private Optional<UserInfo> tryLogin(final UserConfig userData, final boolean setAutologinTo) {
		Optional<String> password = userData.getPassword();
		// Without a stored password no login is tried and nothing is logged.
		if (password.isEmpty()) {
			return Optional.empty();
		}

		logger.debug("Loging in as {}", userData.getUsername());
		return loginService.performLogin(userData.getUsername(), password.get(), setAutologinTo);
	}

	/**
	 * A future that completes when autologin is tried and finished (not if successfully logged in!)
	 */
	public CrowCompletableFuture<Void> awaitAutologinTried() {
		return autologinTried;
	}
}
