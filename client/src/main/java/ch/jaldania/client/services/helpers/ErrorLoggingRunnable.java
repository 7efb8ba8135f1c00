/*
 * Wraps a Runnable so that any RuntimeException or Error it throws is logged and then rethrown.
 */
package ch.jaldania.client.services.helpers;

import ch.jaldania.architecture.ActualValueIsThreadSafe;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorLoggingRunnable implements Runnable {
	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	@ActualValueIsThreadSafe
	private final Runnable runnable;

	public ErrorLoggingRunnable(Runnable runnable) {
		this.runnable = runnable;
	}

	@Override
	public void run() {
		try {
			runnable.run();
		} catch (Error | RuntimeException problem) {
			logger.error("Uncaught exception occurred", problem);
			// Rethrowing keeps the failure visible to whoever runs this wrapper. Runnable.run
			// cannot throw checked exceptions, so these two kinds cover every failure.
			throw problem;
		}
	}
}
