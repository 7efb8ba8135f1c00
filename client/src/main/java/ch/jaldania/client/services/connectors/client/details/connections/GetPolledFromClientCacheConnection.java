package ch.jaldania.client.services.connectors.client.details.connections;

import ch.jaldania.architecture.GuardedBy;
import ch.jaldania.architecture.GuardedByLock;
import ch.jaldania.client.services.connectors.client.details.Connection;
import ch.jaldania.client.services.helpers.CrowCompletableFuture;
import ch.jaldania.client.viewmodels.ConnectionKind;
import ch.jaldania.client.viewmodels.ConnectionQuality;
import ch.jaldania.common.services.Constants;

import java.lang.invoke.MethodHandles;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queues messages for a friend who polls this client. send blocks until a poll takes the message,
 * and closing fails every queued send.
 */
public class GetPolledFromClientCacheConnection
		extends ExplicitlyCloseableConnection<GetPolledFromClientCacheConnection> {
	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	private static final ConnectionQuality CONNECTION_QUALITY = new ConnectionQuality(80, ConnectionKind.byFriend);
	private final long friend;
	@GuardedBy(lock = GuardedByLock.THIS)
	private final CopyOnWriteArrayList<CacheEntry> cache = new CopyOnWriteArrayList<>();
	/**
	 * Every poll refreshes this value. isOpen closes the connection after 60 seconds without a
	 * poll.
	 */
	private volatile ZonedDateTime lastContact;
	private final CopyOnWriteArrayList<CrowCompletableFuture<Void>> onNewContact = new CopyOnWriteArrayList<>();

	public GetPolledFromClientCacheConnection(long friend) {
		this.friend = friend;
		this.lastContact = ZonedDateTime.now();
		logger.info("Created new connection: " + this);
	}

	@Override
	public SendResult send(byte[] data) {
		CacheEntry entry = new CacheEntry(data);
		// Under the lock of close, so a send either fails at once after close or is failed by it.
		synchronized (this) {
			if (!super.isOpen()) {
				return SendResult.PROBABLY_PERMANENT_FAILURE;
			}
			cache.add(entry);
		}
		try {
			// Waits at most one minute for a poll. The result is true when a poll took the entry
			// and false when the connection was closed first.
			Boolean ret = entry.get(1, TimeUnit.MINUTES);
			return ret ? SendResult.SUCCESS : SendResult.PROBABLY_PERMANENT_FAILURE;
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			// Uses the same lock as getFromCache, so an entry is either removed here or taken by a
			// poll, never both. A failed removal means a poll already took it and completed it
			// with true.
			synchronized (this) {
				if (!cache.remove(entry)) {
					// entry already processed, maybe success on actual result
					return SendResult.SUCCESS;
				}
			}
			logger.warn("Could not send message to " + friend, e);
			return SendResult.guessFailureReason(e);
		}
	}

	@Override
	public boolean isOpen() { // broken connection detection
		if (super.isOpen()) {
			// Counts whole seconds, truncated: 59.9 seconds counts as 59 and the connection stays
			// open.
			if (lastContact.until(ZonedDateTime.now(), ChronoUnit.SECONDS) >= 60) {
				// remove the connection if the polling client is broken
				close();
			}
		}
		return super.isOpen();
	}

	@Override
	public synchronized void close() {
		super.close();
		// Waiting sends receive false and report PROBABLY_PERMANENT_FAILURE. The entries leave the
		// list, so a poll that checked isOpen before close can't deliver a failed entry. The lock is
		// the one of getFromCache, so an entry a poll takes is never failed here.
		cache.forEach(cacheEntry -> cacheEntry.complete(false));
		cache.clear();
	}

	@Override
	public CompletionStage<Void> onNewContact() {
		CrowCompletableFuture<Void> ret = new CrowCompletableFuture<>();
		onNewContact.add(ret);
		return ret;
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
	public Comparator<GetPolledFromClientCacheConnection> getComparator() {
		return Comparator.comparing(c -> c.friend);
	}

	@Override
	public int compareTo(Connection<?> o) {
		return Connection.compare(this, o);
	}

	public synchronized Optional<CrowCompletableFuture<byte[]>> getFromCache() {
		lastContact = ZonedDateTime.now();

		// informs private clients about an active polling waiting for messages
		while (!onNewContact.isEmpty()) {
			// onNewContact adds without this lock, so a waiter added after the loop is woken by
			// the next poll.
			onNewContact.removeFirst().complete(Constants.VOID);
		}

		if (cache.isEmpty()) {
			return Optional.empty();
		}
		// Takes the oldest entry first. getData completes the entry with true before the data
		// leaves, so the sender reports success once the poll has taken the message.
		return Optional.of(cache.removeFirst().getData());
	}

	@Override
	public String toString() {
		return "GetPolledFromClientCacheConnection{friend=" + friend + ", cacheSize=" + cache.size() +
				(isOpen() ? "" : ", CLOSED") + "}";
	}

	private static class CacheEntry extends CrowCompletableFuture<Boolean> {
		private final byte[] data;

		public CacheEntry(byte[] data) {
			this.data = data;
		}

		public CrowCompletableFuture<byte[]> getData() {
			complete(true);
			return CrowCompletableFuture.completedFuture(data);
		}
	}

}
