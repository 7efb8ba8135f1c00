/*
 * Builds and caches the per-session objects of a logged-in user. The constructor seeds the cache
 * with the session's user, encryption and signing services, server token and the injector itself,
 * and registers initial suppliers. getInstance maps an interface to its single implementation in
 * the services package, returns a cached instance when present, and otherwise creates one under
 * the injector's lock from a supplier or a matching LoggedInObjectFactory. Factories receive a
 * creator that resolves their prerequisites through the same path, adding a breadcrumb for error
 * messages. On application shutdown, cached instances implementing OnLogout are notified.
 */
package ch.jaldania.client.services.login;

import ch.jaldania.architecture.ImmutableList;
import ch.jaldania.client.services.encryption.EncryptionService;
import ch.jaldania.client.services.encryption.SigningService;
import ch.jaldania.client.services.helpers.FindClassesHelper;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.client.services.state.login.LoggedInUser;
import ch.jaldania.client.services.state.login.ServerAuthenticationToken;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Injects objects for the logged in session.
 */
public class LoggedInInjectorImpl implements LoggedInInjector {
	/**
	 * Keys are the concrete classes that getInstance resolved to, plus the types seeded in the
	 * constructor or bound directly.
	 */
	private final ConcurrentHashMap<Class<?>, Object> inventory = new ConcurrentHashMap<>();

	/**
	 * Provide instances for types that are not yet in the inventory
	 */
	private final ConcurrentHashMap<Class<?>, Supplier<?>> suppliers = new ConcurrentHashMap<>();

	/**
	 * Searched in order; the first factory whose type equals the requested class builds it.
	 */
	private final ImmutableList<LoggedInObjectFactory<?>> loggedInObjectFactories;

	public LoggedInInjectorImpl(final LoggedInUser loggedInUser, final EncryptionService encryptionService, final SigningService signingService, final ServerAuthenticationToken serverAuthenticationToken,
	                            final ImmutableList<LoggedInObjectFactory<?>> loggedInObjectFactories, final ShutdownService shutdownService, InitialBinding<?>... initialBindings) {
		this.loggedInObjectFactories = loggedInObjectFactories;

		// these things are passed externally
		inventory.put(LoggedInUser.class, loggedInUser);
		inventory.put(EncryptionService.class, encryptionService);
		inventory.put(SigningService.class, signingService);
		inventory.put(ServerAuthenticationToken.class, serverAuthenticationToken);
		inventory.put(LoggedInInjectorImpl.class, this);

		for (InitialBinding<?> initialBinding : initialBindings) {
			suppliers.put(initialBinding.type, initialBinding.supplier);
		}

		// Logout is registered as a shutdown task, so it runs on the shutdown executor when the
		// application stops.
		shutdownService.onShutdown(this::logout);
	}

	public void doEagerLoading() {
		// Creates every class annotated EagerLoadOnLogin, so they exist before they are first
		// requested.
		FindClassesHelper.getClassesWithAnnotation(EagerLoadOnLogin.class, getServicePackage())
				.forEach(this::getInstance);
	}

	@VisibleForTesting
	public static String getServicePackage() {
		return "ch.jaldania.client.services";
	}

	@Override
	public <T> T getInstance(final Class<T> typ) {
		return getInstance(typ, ImmutableList.of());
	}

	@Override
	public <T> List<? extends T> getAllInstances(final Class<T> abstractTyp) {
		// Each concrete subclass found is resolved on its own, so one failing class aborts the
		// whole call.
		List<Class<? extends T>> concreteClasses = FindClassesHelper.getClassesExtending(abstractTyp, getServicePackage());
		return concreteClasses.stream().map(c -> getInstance(c, ImmutableList.of())).toList();
	}

	private <T> T getInstance(final Class<T> typ, ImmutableList<Class<?>> instantiationBreadcrumb) {
		final Class<T> classToInstantiate;
		if (typ.isInterface()) {
			List<Class<? extends T>> interfaceImplementations = FindClassesHelper.getClassesImplementing(typ, getServicePackage());

			// Zero or several implementations both throw; the message lists the candidates and the
			// breadcrumb.
			if (interfaceImplementations.size() != 1) {
				throw new IllegalArgumentException("Could not instantiate an instance of INTERFACE " + typ.getName() +
						", because there was not a unique implementation (" + interfaceImplementations.stream().map(Class::getSimpleName)
						.collect(Collectors.joining(", ")) + "): " + breadcrumbToString(instantiationBreadcrumb));
			}

			// For interfaces the instance is cached under the implementation class, not the
			// interface.
			classToInstantiate = (Class<T>) interfaceImplementations.getFirst();
		} else {
			classToInstantiate = typ;
		}

		// Lock-free fast path. Only creation takes the lock, which is held until the new instance
		// is cached, so a waiting thread's double check finds it.
		Optional<T> cachedInstance = getInstanceFromCache(classToInstantiate);
		if (cachedInstance.isPresent()) {
			return cachedInstance.get();
		}

		// The monitor is reentrant, so a factory that resolves its prerequisites on the same
		// thread can nest creations under this lock.
		synchronized (this) {
			T newInstance = createNewInstance(classToInstantiate, instantiationBreadcrumb);
			// Caching here means a supplier or factory is used only once per class; later calls
			// hit the fast path.
			inventory.put(classToInstantiate, newInstance);

			return newInstance;
		}
	}

	private synchronized <T> T createNewInstance(Class<T> typ, final ImmutableList<Class<?>> instantiationBreadcrumb) {
		// Double check, did another synchronized method create the instance in the meantime?
		Optional<T> cachedInstance = getInstanceFromCache(typ);
		if (cachedInstance.isPresent()) {
			return cachedInstance.get();
		}

		Optional<T> suppliedInstance = getInstanceFromSupplier(typ);
		if (suppliedInstance.isPresent()) {
			return suppliedInstance.get();
		}

		// Example: building A whose factory needs B, whose factory needs interface C with no
		// implementation, fails with a message ending in "A -> B".
		Optional<T> builtInstance = getInstanceFromLoggedInObjectFactory(typ, instantiationBreadcrumb);
		if (builtInstance.isPresent()) {
			return builtInstance.get();
		}

		// Suppliers are checked before factories, so a supplier registered for a type takes
		// precedence.
		throw new IllegalArgumentException(typ.getCanonicalName() + " could not be instantiated (maybe it is not an object for a logged in user or there is no LoggedInObjectFactory)");
	}

	@SuppressWarnings("unchecked")
	private <T> Optional<T> getInstanceFromLoggedInObjectFactory(Class<T> typ, final ImmutableList<Class<?>> instantiationBreadcrumb) {
		for (LoggedInObjectFactory<?> loggedInObjectFactory : loggedInObjectFactories) {
			if (loggedInObjectFactory.getTypeOfFactory().equals(typ)) {
				LoggedInObjectFactory<T> factoryOfTheType = (LoggedInObjectFactory<T>) loggedInObjectFactory;
				// The breadcrumb passed on already contains typ, so errors raised while resolving
				// prerequisites show the path that led to them.
				return Optional.of(factoryOfTheType.build(getInstanceCreator(copyAndAdd(instantiationBreadcrumb, typ))));
			}
		}
		return Optional.empty();
	}

	private LoggedInObjectFactory.PreRequiredTypes.InstanceCreator getInstanceCreator(final ImmutableList<Class<?>> newInstantiationBreadcrumb) {
		return new LoggedInObjectFactory.PreRequiredTypes.InstanceCreator() {
			@Override
			public <S> S create(final Class<S> type) {
				return LoggedInInjectorImpl.this.getInstance(type, newInstantiationBreadcrumb);
			}
		};
	}

	@SuppressWarnings("unchecked")
	private <T> Optional<T> getInstanceFromSupplier(final Class<T> typ) {
		Supplier<T> supplier = (Supplier<T>) suppliers.get(typ);
		if (supplier == null) {
			return Optional.empty();
		}

		// Only the lookup is done here; the result is stored in the inventory by getInstance.
		return Optional.of(supplier.get());
	}

	private static String breadcrumbToString(final ImmutableList<Class<?>> newInstantiationBreadcrumb) {
		return newInstantiationBreadcrumb
				.stream()
				.map(Class::getSimpleName)
				.collect(Collectors.joining(" -> "));
	}

	private static <T> ImmutableList<T> copyAndAdd(final ImmutableList<T> list, T additionalElement) {
		// Builds a new list, so the caller's breadcrumb stays unchanged for its sibling
		// prerequisites.
		return Stream.concat(list.stream(), Stream.of(additionalElement))
				.collect(ImmutableList.toImmutableList());
	}

	void logout() {
		// Only instances already in the cache are notified; nothing is created just to receive
		// logout.
		FindClassesHelper.getClassesImplementing(OnLogout.class, getServicePackage())
			.forEach(classToNotify -> getInstanceFromCache(classToNotify).ifPresent(OnLogout::onLogout));
	}

	@SuppressWarnings("unchecked")
	private <T> Optional<T> getInstanceFromCache(Class<T> typ) {
		return Optional.ofNullable((T) inventory.get(typ));
	}

	@Override
	@TestOnly
	public <T> void bindInstance(Class<T> typ, T instance) {
		inventory.put(typ, instance);
	}

	@Override
	@TestOnly
	public boolean hasInstance(final Class<?> typ) {
		// Also true for a type that has a supplier but has not been created yet.
		return inventory.containsKey(typ) || suppliers.containsKey(typ);
	}

	@Override
	@TestOnly
	public <T> LoggedInInjector supplyInstance(final Class<T> typ, final Supplier<T> supplier) {
		suppliers.put(typ, supplier);
		return this;
	}

	@Override
	public String toString() {
		return "LoggedInInjector{" +
				inventory.size() + " instances, " +
				suppliers.size() + " suppliers" +
				'}';
	}

	public record InitialBinding<T>(Class<T> type, Supplier<T> supplier) {
	}
}
