/*
 * Collects tasks to run when the application stops and runs them in two phases. All pre-shutdown
 * suppliers are called together, and only after all their futures complete are the shutdown tasks
 * started on a shared virtual-thread executor. Each shutdown task is watched for 30 seconds and
 * logged if it overruns or fails, using a stack trace captured when it was registered. A
 * non-graceful shutdown also adds a task that halts the JVM shortly afterwards if other threads
 * keep it alive.
 */
package ch.jaldania.client.services.lifecycle;

import ch.jaldania.client.services.helpers.CrowCompletableFuture;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;

import jakarta.enterprise.context.ApplicationScoped;

import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import org.jetbrains.annotations.TestOnly;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Register stuff that should happen before and after shutdown.
 */
@ApplicationScoped
public class ShutdownService {
	private final static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/**
	 * Suppliers are only called when shutdownNow runs, so each task's future is created at
	 * shutdown time.
	 */
	private final CopyOnWriteArrayList<Supplier<CompletableFuture<Void>>> preShutdownObservers = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<Supplier<CompletableFuture<Void>>> shutdownObservers = new CopyOnWriteArrayList<>();
	/**
	 * Keyed by the supplier instance created in onShutdown, so each registration maps to its own
	 * trace.
	 */
	private final ConcurrentHashMap<Supplier<CompletableFuture<Void>>, Exception> shutdownObserverStackTraces = new ConcurrentHashMap<>();
	private static final Executor executor = ThreadPoolHelper.newVirtualThreadExecutor("shutdown-service");

	/**
	 * Logs the non-daemon threads that are still running before the JVM is halted forcefully.
	 */
	private static void warnOfOpenThreads() {
		// Only non-daemon threads are listed, because daemon threads never keep the JVM alive on
		// their own.
		List<String> openThreads = Thread.getAllStackTraces().keySet().stream().filter(t -> !t.isDaemon()).map(Thread::getName).sorted().toList();
		logger.warn(Thread.activeCount() + " threads will be killed forcefully, of which are these " + openThreads.size() + " no daemon threads:" +
				"\n" +
				String.join("\n", openThreads));
	}

	public void shutdown(String reason, boolean gracefully) {
		// The returned stage is dropped, so callers do not wait for the shutdown tasks to finish.
		shutdown(gracefully, reason);
	}

	@TestOnly
	public void shutdownInTests() {
		// Blocks the test until both phases are done.
		shutdown(true, "test ended")
				.toCompletableFuture()
				.join();
	}

	private CompletionStage<Void> shutdown(boolean gracefully, String reason) {
		logger.info("Shutting down due to: " + reason);

		if (!gracefully) {
			// The halt is queued like any other shutdown task, so its 1500 ms delay runs alongside
			// the other tasks. The thread is a daemon so it does not itself keep the JVM alive,
			// and an interrupt during the sleep cancels the halt. Runtime.halt skips JVM shutdown
			// hooks.
			onShutdown(() -> {
				// Halts the JVM after a delay in case remaining threads keep it alive
				final Thread shutdownThread = new Thread(() -> {
					try {
						Thread.sleep(1500);
					} catch (InterruptedException ignored) {
						return;
					}

					warnOfOpenThreads();
					Runtime.getRuntime().halt(0);
				}, "crow-shutdown-thread");
				shutdownThread.setDaemon(true);

				shutdownThread.start();
			});
		}

		return shutdownNow();
	}

	protected CompletionStage<Void> shutdownNow() {
		// Shutdown tasks are obtained and started only inside thenCompose, i.e. after every
		// pre-shutdown future has completed.
		return CrowCompletableFuture.allOf(preShutdownObservers.stream().map(Supplier::get).toArray(CompletableFuture[]::new))
				.thenCompose(v -> CrowCompletableFuture.allOf(shutdownObservers.stream().map(shutdownTask ->
						logErrorAfterTimeout(shutdownTask.get(), shutdownTask)).toArray(CompletableFuture[]::new)));
	}

	private CompletableFuture<Void> logErrorAfterTimeout(CompletableFuture<Void> promise, Supplier<CompletableFuture<Void>> taskIdentifier) {
		// orTimeout completes the promise itself with a TimeoutException after 30 seconds, so the
		// future handed to allOf cannot stay pending past that. The handle stage exists only for
		// logging and its result is dropped.
		promise.orTimeout(30, TimeUnit.SECONDS)
				.handle((v, exception) -> {
					if (exception instanceof TimeoutException) {
						logger.error("Shutdown-Task did not terminate within 30 seconds", shutdownObserverStackTraces.get(taskIdentifier));
					} else if (exception != null) {
						logger.error("Shutdown-Task threw unexpected exception", exception);
					}
					return null;
				});
		return promise;
	}

	public void preShutdown(Supplier<CompletableFuture<Void>> task) {
		preShutdownObservers.add(task);
	}

	public void onShutdown(Runnable task) {
		Supplier<CompletableFuture<Void>> taskPromise = () -> CrowCompletableFuture.runAsync(task, executor);
		// The exception is created on the registering thread, so its stack trace shows where the
		// task was registered even though the task later runs on an executor thread.
		shutdownObserverStackTraces.put(taskPromise, new RuntimeException("preserved stacktrace before asynchronism"));
		shutdownObservers.add(taskPromise);
	}

	@Override
	public String toString() {
		return "ShutdownService{" +
				preShutdownObservers.size() + " preShutdownObservers, " +
				shutdownObservers.size() + " shutdownObservers" +
				'}';
	}
}
