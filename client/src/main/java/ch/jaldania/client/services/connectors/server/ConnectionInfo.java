/*
 * Holds the server URL as an application-scoped bean: the injected constructor reads it once from
 * Constants.getServerUrl(), the test constructor takes it as given, and get() returns the stored
 * value unchanged.
 */
package ch.jaldania.client.services.connectors.server;

import ch.jaldania.common.services.Constants;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import org.jetbrains.annotations.VisibleForTesting;

@ApplicationScoped
public class ConnectionInfo {
	private final String info;

	@Inject
	public ConnectionInfo() {
		info = Constants.getServerUrl();
	}

	/** Constructor only to use for testing */
	@VisibleForTesting
	public ConnectionInfo(final String serverUrl) {
		info = serverUrl;
	}

	public String get() {
		return info;
	}

	@Override
	public String toString() {
		return "ConnectionInfo{'" + info + "'}";
	}
}
