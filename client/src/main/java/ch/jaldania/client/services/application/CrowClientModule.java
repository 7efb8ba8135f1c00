/*
 * Supplies CDI producer methods for shared client services. The autostart producer takes a
 * JaldaNiaPaths from the paths producer. It then picks an OS-specific strategy, checking the Apple
 * sandbox on macOS.
 */
package ch.jaldania.client.services.application;

import ch.jaldania.client.services.config.autostart.AutostartStrategy;
import ch.jaldania.client.services.config.autostart.LinuxAutostartStrategy;
import ch.jaldania.client.services.config.autostart.MacAutostartStrategy;
import ch.jaldania.client.services.config.autostart.MacSandboxAutostartStrategy;
import ch.jaldania.client.services.config.autostart.NotImplemented;
import ch.jaldania.client.services.config.autostart.WindowsAutostartStrategy;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.clients.launcher.Platform;
import ch.jaldania.common.services.InjectableHttpClient;
import ch.jaldania.common.services.JsonService;
import ch.jaldania.common.services.PasswordService;

import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.inject.Produces;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Dependent
public class CrowClientModule {
	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/**
	 * With no scope on the producer, each injection point gets its own new JaldaNiaPaths.
	 */
	@Produces
	public JaldaNiaPaths getJaldaNiaPaths() {
		return new JaldaNiaPaths();
	}

	@Produces
	public AutostartStrategy getAutostartStrategyForOS(JaldaNiaPaths jaldaNiaPaths) {
		// An empty platform Optional, meaning an unrecognised OS, yields a NotImplemented strategy
		// instead of failing injection.
		return Platform.getCurrent()
			.map(platform -> switch (platform) {
				// On macOS, the presence of the sandbox variable alone, whatever its value,
				// selects the sandbox-aware strategy.
				case mac -> isAppleSandboxed() ? new MacSandboxAutostartStrategy(jaldaNiaPaths) : new MacAutostartStrategy(jaldaNiaPaths);
				case windows -> new WindowsAutostartStrategy(jaldaNiaPaths);
				case linux -> new LinuxAutostartStrategy(jaldaNiaPaths);
			})
			.orElseGet(NotImplemented::new);
	}

	/**
	 * Detects the Apple sandbox via the APP_SANDBOX_CONTAINER_ID environment variable.
	 * @return true iff this application is sandboxed by Apple
	 */
	private static boolean isAppleSandboxed() {
		String appSandboxContainerId = System.getenv("APP_SANDBOX_CONTAINER_ID");
		logger.debug("Checking for Apple sandbox environment: {}", appSandboxContainerId);
		// Only a null value means not sandboxed, so an empty string still counts as sandboxed.
		return appSandboxContainerId != null;
	}

	@Produces
	public PasswordService getPasswordService() {
		return new PasswordService();
	}

	@Produces
	public JsonService getJsonService() {
		// Hands back the instance from JsonService.get() instead of constructing a new one, unlike
		// the other producers.
		return JsonService.get();
	}

	@Produces
	public InjectableHttpClient getInjectableHttpClient() {
		return new InjectableHttpClient();
	}

}
