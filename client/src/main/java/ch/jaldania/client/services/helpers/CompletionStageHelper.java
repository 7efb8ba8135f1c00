/*
 * Combines futures: it forwards one stage's outcome to another future, gathers a list of futures
 * into one list result, and races two stages into one future.
 */
package ch.jaldania.client.services.helpers;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

import org.jetbrains.annotations.Nullable;

public class CompletionStageHelper {
	public static <T> void delegatePromise(final CompletionStage<T> from, final CompletableFuture<T> to) {
		from.whenComplete((final @Nullable T successfulResult, final @Nullable Throwable thrownException) -> {
			if (thrownException == null) {
				to.complete(successfulResult);
			} else {
				to.completeExceptionally(thrownException);
			}
		});
	}

	/**
	 * allOf completes only once every future has completed, so a result or failure is reported
	 * only after all of them have finished. An empty list completes at once with an empty list.
	 */
	public static <T> CompletionStage<List<T>> join(final List<CompletableFuture<T>> executionPromises) {
		final CompletionStage<Void> joinedPromise = CompletableFuture.allOf(executionPromises.toArray(CompletableFuture[]::new));

		return joinedPromise.handle((v, e) -> {
			// The failure reported is the first failed future in list order, not the first to fail
			// in time; it is rethrown wrapped in a CompletionException.
			final Optional<Throwable> firstException = executionPromises.stream()
					.map(CompletionStage::toCompletableFuture)
					.filter(CompletableFuture::isCompletedExceptionally)
					.map(CompletableFuture::exceptionNow)
					.findFirst();
			if (firstException.isPresent()) {
				throw new CompletionException(firstException.get());
			}

			// join does not block here, since every future has already completed successfully.
			return executionPromises.stream().map(CompletableFuture::join).toList();
		});
	}

	/**
	 * Whichever stage completes first, with a value or a failure, decides the result, because
	 * completing an already completed future is ignored.
	 */
	public static <T> CrowCompletableFuture<T> waitForFirst(CompletionStage<T> one, CompletionStage<T> other){
		CrowCompletableFuture<T> joined = new CrowCompletableFuture<>();

		delegatePromise(one, joined);
		delegatePromise(other, joined);

		return joined;
	}
}
