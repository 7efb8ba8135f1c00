package ch.jaldania.client.services.login;

import ch.jaldania.architecture.ImmutableList;
import ch.jaldania.client.services.encryption.EncryptionService;
import ch.jaldania.client.services.encryption.SigningService;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.client.services.state.login.LoggedInUser;
import ch.jaldania.client.services.state.login.ServerAuthenticationToken;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;

import java.util.Optional;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * Application-wide holder of the current login, if any.
 */
@ApplicationScoped
public class LoginStatus {
	/**
	 * Replaced without locking, so it is volatile and readers on other threads see the latest
	 * login.
	 */
	private volatile Optional<LoggedInInjectorImpl> login = Optional.empty();

	private final ShutdownService shutdownService;
	private final ImmutableList<LoggedInObjectFactory<?>> loggedInObjectFactories;

	@Inject
	public LoginStatus(ShutdownService shutdownService, @Any Instance<LoggedInObjectFactory<?>> loggedInObjectFactories) {
		this.shutdownService = shutdownService;
		// Factories are collected once here and handed to every new login.
		this.loggedInObjectFactories = new ImmutableList<>(loggedInObjectFactories.stream().toList());
	}

	public Optional<LoggedInInjector> getLoggedInInjector() {
		// The map only widens the type to the public interface.
		return login.map(loggedInInjector -> loggedInInjector);
	}

	/**
	 * The old login is shut down before the reference is cleared. With no login this does nothing.
	 */
	public void logout() {
		login.ifPresent(LoggedInInjectorImpl::logout);
		login = Optional.empty();
	}

	/**
	 * Creates a new logged in subsystem for the given user, eagerly loads it and sets it as the current login.
	 * @return The new logged in subsystem
	 */
	public LoggedInInjector setNewLogin(EncryptionService encryptionServiceForUser, SigningService signingServiceForUser, String crowServerAuthenticationToken, LoggedInUser loggedInUser) {
		LoggedInInjectorImpl loggedInInjector = new LoggedInInjectorImpl(loggedInUser, encryptionServiceForUser, signingServiceForUser, new ServerAuthenticationToken(crowServerAuthenticationToken), loggedInObjectFactories, shutdownService);
		setNewLogin(loggedInInjector, true);
		return loggedInInjector;

	}

	/**
	 * Sets <code>loggedInInjector</code> as the current login.
	 * @param loggedInInjector The new logged in subsystem
	 * @param doEagerLoading Whether to call <code>doEagerLoading()</code> on it before setting it
	 */
	@VisibleForTesting
	public void setNewLogin(LoggedInInjectorImpl loggedInInjector, boolean doEagerLoading) {
		// Eager loading runs before publishing, so readers never see a login that is not yet
		// loaded.
		if(doEagerLoading) {loggedInInjector.doEagerLoading();}
		login = Optional.of(loggedInInjector);
	}

	@VisibleForTesting
	public ImmutableList<LoggedInObjectFactory<?>> getLoggedInObjectFactories() {
		return loggedInObjectFactories;
	}
}
