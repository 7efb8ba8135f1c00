/*
 * Each distinct message string gets a LoggingHistory with an atomic counter; log() passes the
 * first five occurrences to the logger and only counts the rest. Every 30 seconds, and once more
 * at shutdown, the surplus is printed as one summary per message. Histories without surplus are
 * dropped, so a message that goes quiet starts again with five direct logs. Summaries use the
 * consumer given with the message's first occurrence; consumers passed later for the same text are
 * used only for direct logs.
 */
package ch.jaldania.client.services.connectors.server;

import ch.jaldania.client.services.helpers.ThreadPoolHelper;
import ch.jaldania.client.services.lifecycle.ShutdownService;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * Limits repeated logging of the same message: only the first few occurrences are logged directly, further ones are
 * counted and periodically logged as a single summary message.
 */
@ApplicationScoped
public class JoinRepeatedLogging {
	private final ConcurrentHashMap<String, LoggingHistory> loggingHistory = new ConcurrentHashMap<>();
	private final ScheduledExecutorService scheduler = ThreadPoolHelper.newScheduler("join-repeated-logging");

	@Inject
	public JoinRepeatedLogging(final ShutdownService shutdownService) {
		shutdownService.onShutdown(() -> {
			// Flushes every remaining surplus before the scheduler stops.
			loggingHistory.values().forEach(LoggingHistory::logAccumulatedMessages);
			scheduler.shutdown();
		});
		// The first run is 30 s after construction, then runs repeat every 30 s.
		scheduler.scheduleAtFixedRate(this::logAccumulatedMessages, 30, 30, TimeUnit.SECONDS);
	}

	public void log(final String logMessage, final Consumer<String> logger) {
		final var loggingHistory = this.loggingHistory.computeIfAbsent(logMessage,
				m -> new LoggingHistory(m, logger));
		if (loggingHistory.shouldLogNow()) {
			logger.accept(logMessage);
		}
	}

	/** Package-private method for unit tests */
	@VisibleForTesting
	void logAccumulatedMessages() {
		final Iterator<LoggingHistory> i = loggingHistory.values().iterator();
		while (i.hasNext()) {
			final var history = i.next();
			final var newlyAccumulated = history.getAccumulatedMessagesCount();
			if (newlyAccumulated > 0) {
				history.logAccumulatedMessages(newlyAccumulated);
			} else {
				// A history with no surplus is removed and destroyed. If another thread pushed the
				// counter from 5 to 6 in the meantime, destroy still sees 6 and flushes 1.
				i.remove();
				history.destroy();
			}
		}
	}

	private static class LoggingHistory {
		private static final int MAX_REPEATED_LOGS = 5;
		private final String message;
		private final Consumer<String> logger;
		private final AtomicInteger counter;

		public LoggingHistory(final String message, final Consumer<String> logger) {
			this.counter = new AtomicInteger(0);
			this.message = message;
			this.logger = logger;
		}

		public boolean shouldLogNow() {
			// Counter values 1 to 5 return true. After that a summary only lowers the counter back
			// to 5, so later calls keep returning false while the history lives.
			return counter.incrementAndGet() <= MAX_REPEATED_LOGS;
		}

		public void logAccumulatedMessages() {
			final var newlyAccumulated = getAccumulatedMessagesCount();
			if (newlyAccumulated > 0) {
				logAccumulatedMessages(newlyAccumulated);
			}
		}

		public int getAccumulatedMessagesCount() {
			// Surplus over the five direct logs: a counter of 12 gives 7, and a counter of 3 gives
			// -2, which callers treat as none.
			return counter.get() - MAX_REPEATED_LOGS;
		}

		public void logAccumulatedMessages(final int count) {
			// Subtracting only the reported count, instead of resetting, keeps increments that
			// arrive during the summary for the next round: 12 minus 7 leaves 5.
			counter.addAndGet(-count);
			logger.accept(message + " (repeated " + count + " times)");
		}

		public void destroy() {
			// The large negative offset makes any log() that still holds this removed instance
			// pass shouldLogNow and log directly instead of counting into a history no summary
			// will read.
			final var currentCount = counter.getAndAdd(-9999);
			final var newlyAccumulated = currentCount - MAX_REPEATED_LOGS;
			if (newlyAccumulated > 0) {
				logAccumulatedMessages(newlyAccumulated);
			}
		}

		@Override
		public String toString() {
			return "LoggingHistory{" +
					"message='" + message + '\'' +
					", counter=" + counter +
					'}';
		}
	}
}
