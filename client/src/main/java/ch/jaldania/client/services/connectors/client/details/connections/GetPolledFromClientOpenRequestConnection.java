/*
 * The connection is itself the future that answers the friend's pending poll. send completes it
 * with the data and close cancels it, so awaitClosing and onNewContact both follow that single
 * completion.
 */
package ch.jaldania.client.services.connectors.client.details.connections;

import ch.jaldania.client.services.connectors.client.details.Connection;
import ch.jaldania.client.services.helpers.CrowCompletableFuture;
import ch.jaldania.client.viewmodels.ConnectionKind;
import ch.jaldania.client.viewmodels.ConnectionQuality;
import ch.jaldania.common.services.Constants;

import java.lang.invoke.MethodHandles;
import java.util.Comparator;
import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection backed by an open polling request of a friend.
 * The next message sent completes the request; afterwards the connection is closed.
 */
public class GetPolledFromClientOpenRequestConnection extends CrowCompletableFuture<byte[]> implements Connection<GetPolledFromClientOpenRequestConnection> {
	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	private static final ConnectionQuality CONNECTION_QUALITY = new ConnectionQuality(90, ConnectionKind.byYou);
	private final long friend;

	public GetPolledFromClientOpenRequestConnection(long friend) {
		this.friend = friend;
		logger.debug("Created new connection: {}", this);
	}

	@Override
	public synchronized SendResult send(byte[] data) {
		// complete returns false once the future is done, so only the first send succeeds; a
		// second send, or a send after cancel, reports PROBABLY_PERMANENT_FAILURE.
		if (!isDone() && complete(data)) {
			return SendResult.SUCCESS;
		} else {
			return SendResult.PROBABLY_PERMANENT_FAILURE;
		}
	}

	@Override
	public boolean isOpen() {
		return !isDone();
	}

	@Override
	public void close() {
		// Cancelling completes the future exceptionally with a CancellationException, which ends
		// the waiting poll without data.
		cancel(true);
	}

	@Override
	public CompletionStage<?> awaitClosing() {
		// Completes when data is delivered or when the connection is cancelled.
		return this;
	}

	@Override
	public CompletionStage<Void> onNewContact() {
		// Completes normally only once data has been handed over; after a cancel, this derived
		// stage completes exceptionally.
		return thenApply(bs -> Constants.VOID);
	}

	@Override
	public long getFriend() {
		return friend;
	}

	@Override
	public ConnectionQuality getConnectionPreference() {
		return CONNECTION_QUALITY;
	}

	@Override
	public Comparator<GetPolledFromClientOpenRequestConnection> getComparator() {
		// Orders connections by friend id only.
		return Comparator.comparing(c -> c.friend);
	}

	@Override
	public int compareTo(Connection<?> o) {
		return Connection.compare(this, o);
	}

	@Override
	public String toString() {
		return "GetPolledFromClientOpenRequestConnection{friend=" + friend + ", " +
				(isDone() ? (isCancelled() ? "GOT CANCELLED" : isCompletedExceptionally() ? "COMPLETED EXCEPTIONALLY" : "completed successfully") : "not completed yet") + "}";
	}
}
