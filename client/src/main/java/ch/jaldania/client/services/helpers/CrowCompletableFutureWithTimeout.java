/*
 * Completes with the value from onTimeout unless it is completed some other way before the
 * timeout. A watcher future completes after the timeout and then completes this future. When this
 * future completes first, it cancels the watcher, whose handler then ignores the
 * CancellationException.
 */
package ch.jaldania.client.services.helpers;

import ch.jaldania.common.services.Constants;

import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrowCompletableFutureWithTimeout<T> extends CrowCompletableFuture<T> {
	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	public CrowCompletableFutureWithTimeout(Duration timeout, Supplier<T> onTimeout) {
		CrowCompletableFuture<Void> watcher = new CrowCompletableFuture<>();

		// Registering whenComplete marks the watcher handled, so its own logging stage stays
		// silent when it is cancelled.
		watcher.whenComplete((v, throwable) -> {
			if (throwable != null) {
				if (!(throwable instanceof CancellationException)) {
					logger.error("There was an unknown error in the watcher for a CrowCompletableFutureWithTimeout, timeout maybe not working", throwable);
				}
			} else {
				// If this future has already completed, this complete call is ignored, so a late
				// timeout does not overwrite an earlier result.
				complete(onTimeout.get());
			}
		});

		whenComplete((o, e) -> watcher.cancel(true));

		watcher.completeOnTimeout(Constants.VOID, timeout.toMillis(), TimeUnit.MILLISECONDS);
	}
}
