/*
 * A connection whose open state is a single future: closing completes it, isOpen reports whether
 * it is still pending, and awaitClosing hands out that same future.
 */
package ch.jaldania.client.services.connectors.client.details.connections;

import ch.jaldania.client.services.connectors.client.details.Connection;
import ch.jaldania.client.services.helpers.CrowCompletableFuture;
import ch.jaldania.common.services.Constants;

import java.util.concurrent.CompletionStage;

public abstract class ExplicitlyCloseableConnection<SELF extends Connection<SELF>> implements Connection<SELF> {
	private final CrowCompletableFuture<Void> closingAwaiter = new CrowCompletableFuture<>();

	@Override
	public boolean isOpen() {
		return !closingAwaiter.isDone();
	}

	@Override
	public void close() {
		markClosed();
	}

	/**
	 * Completing a future that is already done has no effect, so closing a connection twice is
	 * harmless. Subclasses call this directly when they override close.
	 */
	protected void markClosed() {
		closingAwaiter.complete(Constants.VOID);
	}

	@Override
	public CompletionStage<?> awaitClosing() {
		return closingAwaiter; //we don't care whether this contains an exception
	}
}
