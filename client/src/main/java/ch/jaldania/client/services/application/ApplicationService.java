/*
 * Assembles diagnostic feedback and reports whether the application server can be reached. The
 * constructor registers the daemon application's shutdown with the shutdown service. The public
 * feedback method passes the injected paths to a package-private overload, which fills a
 * caller-supplied JSON object in place. It adds disk-space figures, the user name, two abbreviated
 * logfiles or the backup configurations, each only if a matching boolean flag in that object is
 * true.
 */
package ch.jaldania.client.services.application;

import ch.jaldania.client.ClientDaemonApplication;
import ch.jaldania.client.services.connectors.server.implementations.ApplicationServerConnector;
import ch.jaldania.client.services.db.LocalItemCache;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.client.services.state.login.LoggedInUser;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.interfaces.FailedToConnectException;

import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.annotation.Priority;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.Initialized;
import jakarta.enterprise.event.Observes;
import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Optional;

@ApplicationScoped
public class ApplicationService {

	private final JaldaNiaPaths jaldaNiaPaths;
	private final ApplicationServerConnector applicationServerConnector;

	@Inject
	public ApplicationService(ClientDaemonApplication clientDaemonApplication, JaldaNiaPaths jaldaNiaPaths, ApplicationServerConnector applicationServerConnector, ShutdownService shutdownService) {
		this.jaldaNiaPaths = jaldaNiaPaths;
		this.applicationServerConnector = applicationServerConnector;

		// Only the method reference is handed over here, so the daemon's shutdown runs whenever
		// the shutdown service fires its registered callbacks.
		shutdownService.onShutdown(clientDaemonApplication::shutdown);
	}

	/**
	 * Called by the CDI container on startup.
	 */
	@SuppressWarnings("unused")
	public void onStart(@Priority(2052) @Observes @Initialized(ApplicationScoped.class) Object ignored) {
		// Intentionally left blank, this is a callback for the injection-system.
	}

	public ObjectNode feedback(ObjectNode feedbackData, Optional<LoggedInInjector> optionalInjector) {
		return feedback(feedbackData, optionalInjector, jaldaNiaPaths);
	}

	/**
	 * Takes the paths as a parameter so callers in the package can supply their own. Each flag is
	 * read with path(...).asBoolean(false), so a missing or non-boolean flag counts as false. The
	 * same node is mutated and returned.
	 */
	ObjectNode feedback(ObjectNode feedbackData, Optional<LoggedInInjector> optionalInjector, JaldaNiaPaths paths) {
		boolean speicherAuswerten = feedbackData.path("speicherAuswerten").asBoolean(false);
		if (speicherAuswerten) {
			ObjectNode speicher = feedbackData.putObject("speicher");

			// Each filesystem root becomes a key holding free, total and usable byte counts, for
			// example "/" on Unix or "C:\" on Windows.
			for(File drive: File.listRoots()) {
				ObjectNode driveNode = speicher.putObject(drive.getAbsolutePath());
				driveNode.put("free", drive.getFreeSpace());
				driveNode.put("total", drive.getTotalSpace());
				driveNode.put("usable", drive.getUsableSpace());
			}
		}
		boolean benutzernameAuswerten = feedbackData.path("benutzernameAuswerten").asBoolean(false);
		if (benutzernameAuswerten) {
			// Without a logged-in injector the name falls back to the literal "not logged in".
			feedbackData.put("benutzername", optionalInjector.map(injector -> injector.getInstance(LoggedInUser.class).getName()).orElse("not logged in"));
		}
		boolean logAuswerten = feedbackData.path("logAuswerten").asBoolean(false);
		if (logAuswerten) {
			// The two logs are read separately, so a failure on one still lets the other be
			// included; the error text replaces the missing log.
			try {
				feedbackData.put("log", abbreviate(new String(Files.readAllBytes(paths.getClientDaemonLogfilePath()))));
			} catch (IOException e) {
				feedbackData.put("log", e.getClass().getName() + ": " + e.getMessage());
			}
			try {
				feedbackData.put("logBrowserWrapper", abbreviate(new String(Files.readAllBytes(paths.getClientBrowserWrapperLogfilePath()))));
			} catch (IOException e) {
				feedbackData.put("logBrowserWrapper", e.getClass().getName() + ": " + e.getMessage());
			}
		}
		boolean konfigurationAuswerten = feedbackData.path("konfigurationAuswerten").asBoolean(false);
		// The configurations are skipped silently when no user is logged in, even if the flag is
		// set.
		if (konfigurationAuswerten && optionalInjector.isPresent()) {
			feedbackData.putPOJO("konfiguration", optionalInjector.get().getInstance(LocalItemCache.class).getBackupConfigurations());
		}
		return feedbackData;
	}

	/**
	 * Caps text at 45,000 characters. A 50,000-character log keeps its first 44,997 characters
	 * plus "...", giving exactly 45,000.
	 */
	private String abbreviate(String string) {
		int maxLength = 45_000;
		if (string.length() <= maxLength) {
			return string;
		}
		String suffix = "...";
		return string.substring(0, maxLength - suffix.length()) + suffix;
	}

	/**
	 * Any FailedToConnectException from the ping is turned into false instead of being passed on.
	 */
	public boolean getConnectionPossible() {
		try {
			this.applicationServerConnector.ping();
			return true;
		} catch (FailedToConnectException e) {
			return false;
		}
	}

}
