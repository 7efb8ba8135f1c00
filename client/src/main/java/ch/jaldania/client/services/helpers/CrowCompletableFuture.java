/*
 * Extends CompletableFuture so that failures nobody deals with are logged. Each instance attaches
 * a logging stage at construction, and every dependent stage is created through
 * newIncompleteFuture with the current future as parent, so a chain forms a tree walked upward by
 * markExceptionsHandled and findTaskName. Registering whenComplete, handle or exceptionally, or
 * waiting with get or join, marks a future and all its ancestors handled. A stage that only passes
 * on its parent's failure leaves the logging to that parent. The overrides keep this type through
 * chains, and async stages without an executor run on a shared virtual-thread pool.
 */
package ch.jaldania.client.services.helpers;

import ch.jaldania.common.services.Constants;

import java.lang.invoke.MethodHandles;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrowCompletableFuture<T> extends CompletableFuture<T> {
	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	/**
	 * One pool shared by all instances; defaultExecutor returns it, so supplyAsync and every async
	 * stage given no executor run here.
	 */
	private static final Executor defaultCpuExecutor = ThreadPoolHelper.newVirtualThreadExecutor("defaultCrowCpuExecutor");
	/**
	 * False while the constructor runs, so the logging stage registered there does not log exceptions itself.
	 */
	private final boolean constructionCompleted;
	/**
	 * Written and read from different threads, hence volatile.
	 */
	private volatile boolean areErrorsHandled;
	/**
	 * The future this one was derived from through newIncompleteFuture; null for futures made by
	 * the public constructor or the static factories.
	 */
	private final @Nullable CrowCompletableFuture<?> parent;
	/**
	 * Set only by supplyAsync, supplyOn and runOn, to the class name of the given supplier or
	 * runnable; when null, findTaskName asks the parents.
	 */
	private final @Nullable String taskName;

	public CrowCompletableFuture() {
		this(true, null);
	}

	/**
	 * Used by newIncompleteFuture, which passes the deriving future as parent.
	 */
	CrowCompletableFuture(boolean shouldLogExceptions, @Nullable CrowCompletableFuture<?> parent) {
		this(shouldLogExceptions, parent, null);
	}

	private CrowCompletableFuture(boolean shouldLogExceptions, @Nullable CrowCompletableFuture<?> parent, @Nullable String taskName) {
		areErrorsHandled = false;
		this.parent = parent;
		this.taskName = taskName;
		// super.whenComplete is called instead of the override, so registering the logging stage
		// does not mark this future handled. CompletableFuture builds that stage through
		// newIncompleteFuture while constructionCompleted is still false, so the stage gets no
		// logging stage of its own; otherwise each construction would start another, endlessly.
		if (shouldLogExceptions) {
			super.whenComplete((o, exception) -> {
				maybeLogException(exception);
			});
		}

		constructionCompleted = true;
	}

	/**
	 * Logs the exception unless it has been handled or is just the parent's exception passed on.
	 */
	private void maybeLogException(@Nullable Throwable ex) {
		// This runs when the future completes, so a handler registered after a failed completion
		// comes too late to suppress the log entry.
		if (ex != null && !areErrorsHandled && !isExceptionDelegated(ex)) {
			logException(ex);
		}
	}

	/**
	 * Tests whether the exception has the same cause as the exception the parent future completed with,
	 * in which case the parent is responsible for it.
	 */
	private boolean isExceptionDelegated(Throwable ex) {
		// A stage that fails because its source failed holds a CompletionException wrapping the
		// source's exception, so comparing causes by identity shows whether the failure merely
		// came down from the parent. An exception thrown by this stage's own function has a
		// different cause and is logged here.
		if (ex instanceof CompletionException) {
			if (parent == null) {
				return false;
			}

			return parent.getCompletionExceptionCause().orElse(null) == ex.getCause();
		} else {
			return false;
		}
	}

	/**
	 * getNow(null) returns normally while incomplete or after success, which gives empty. After
	 * failing with an ordinary exception it throws a CompletionException wrapping that exception,
	 * whose cause is returned.
	 */
	private Optional<Throwable> getCompletionExceptionCause() {
		try {
			//noinspection DataFlowIssue
			getNow(null);
		} catch (CompletionException e) {
			return Optional.ofNullable(e.getCause());
		}

		return Optional.empty();
	}

	void logException(Throwable exception) {
		logger.error("Uncaught error occurred in task {}", findTaskName(), exception);
	}

	/**
	 * Walks up the parent chain to the nearest named future, so stages derived from a supplyOn
	 * future report the supplier's class name; a chain with no name gives "unknown".
	 */
	private String findTaskName() {
		if (taskName != null) {
			return taskName;
		}

		if (parent != null) {
			return parent.findTaskName();
		}

		return "unknown";
	}

	public static <U> CrowCompletableFuture<U> completedFuture(final U result) {
		final CrowCompletableFuture<U> ret = new CrowCompletableFuture<>();
		ret.complete(result);
		return ret;
	}

	/**
	 * The logging stage runs as soon as completeExceptionally is called, before any caller can
	 * attach a handler, so the exception is logged right here.
	 */
	public static <U> CrowCompletableFuture<U> failedFuture(Throwable ex) {
		final CrowCompletableFuture<U> ret = new CrowCompletableFuture<>();
		ret.completeExceptionally(ex);
		return ret;
	}

	@TestOnly
	public static <U> CrowCompletableFuture<U> supplyAsync(Supplier<U> supplier) {
		final CrowCompletableFuture<U> future = new CrowCompletableFuture<>(true, null, supplier.getClass().getName());

		// Any Throwable from the supplier completes the future exceptionally instead of escaping
		// into the executor's thread.
		defaultCpuExecutor.execute(() -> {
			try {
				future.complete(supplier.get());
			} catch (Throwable e) {
				future.completeExceptionally(e);
			}
		});

		return future;
	}

	/**
	 * Runs the supplier on the given executor.
	 * @return a promise which is async already - no need for another thenApplyAsync
	 */
	public static <U> CrowCompletableFuture<U> supplyOn(Executor executor, Supplier<U> supplier) {
		final CrowCompletableFuture<U> future = new CrowCompletableFuture<>(true, null, supplier.getClass().getName());

		executor.execute(() -> {
			try {
				future.complete(supplier.get());
			} catch (Throwable e) {
				future.completeExceptionally(e);
			}
		});

		// The identity hop completes the returned child on defaultCpuExecutor, so non-async stages
		// chained on it run there rather than on a thread of the given executor. The child's
		// parent is the first future, which supplies the task name and, if the supplier fails,
		// does the logging while the child counts the failure as delegated.
		return future.thenApplyAsync(Function.identity());
	}

	/**
	 * Runs the runnable on the given executor.
	 * @return a promise which is async already - no need for another thenApplyAsync
	 */
	public static CrowCompletableFuture<Void> runOn(Executor executor, Runnable runnable) {
		final CrowCompletableFuture<Void> future = new CrowCompletableFuture<>(true, null, runnable.getClass().getName());

		executor.execute(() -> {
			try {
				runnable.run();
				future.complete(Constants.VOID);
			} catch (Throwable e) {
				future.completeExceptionally(e);
			}
		});

		return future.thenApplyAsync(Function.identity());
	}

	public static <R> CrowCompletableFuture<R> anyOf(Stream<CompletionStage<R>> promises) {
		final CrowCompletableFuture<R> ret = new CrowCompletableFuture<>();
		// Only successful results reach ret, and completing an already completed future is
		// ignored, so the first success wins; failures are dropped, and if every input fails, ret
		// never completes.
		promises.forEach(promise -> promise.thenAccept(ret::complete));
		return ret;
	}

	@Override
	public <U> CrowCompletableFuture<U> newIncompleteFuture() {
		// CompletableFuture calls this for every dependent stage it creates, so each derived stage
		// gets this future as parent and, once construction is over, its own logging stage.
		return newIncompleteFuture(constructionCompleted);
	}

	<U> CrowCompletableFuture<U> newIncompleteFuture(boolean shouldLogExceptions) {
		return new CrowCompletableFuture<>(shouldLogExceptions, this);
	}

	/**
	 * Marks the whole ancestor chain, since a handler on a derived stage also receives any failure
	 * passed down from its sources.
	 */
	private void markExceptionsHandled() {
		areErrorsHandled = true;
		if (parent != null) {
			parent.markExceptionsHandled();
		}
	}

	//region copy from CompletableFuture, change type
	@Override
	public <U> CrowCompletableFuture<U> thenApply(
			Function<? super T,? extends U> fn) {
		// The cast holds because CompletableFuture creates the returned stage through
		// newIncompleteFuture, which here yields a CrowCompletableFuture; the same applies to
		// every override in this region.
		return (CrowCompletableFuture<U>) super.thenApply(fn);
	}

	@Override
	public <U> CrowCompletableFuture<U> thenApplyAsync(
			Function<? super T,? extends U> fn) {
		return (CrowCompletableFuture<U>) super.thenApplyAsync(fn);
	}

	@Override
	public <U> CrowCompletableFuture<U> thenApplyAsync(
			Function<? super T,? extends U> fn, Executor executor) {
		return (CrowCompletableFuture<U>) super.thenApplyAsync(fn, executor);
	}

	@Override
	public CrowCompletableFuture<Void> thenAccept(Consumer<? super T> action) {
		return (CrowCompletableFuture<Void>) super.thenAccept(action);
	}

	@Override
	public CrowCompletableFuture<Void> thenAcceptAsync(Consumer<? super T> action) {
		return (CrowCompletableFuture<Void>) super.thenAcceptAsync(action);
	}

	@Override
	public CrowCompletableFuture<Void> thenAcceptAsync(Consumer<? super T> action,
													   Executor executor) {
		return (CrowCompletableFuture<Void>) super.thenAcceptAsync(action, executor);
	}

	@Override
	public CrowCompletableFuture<Void> thenRun(Runnable action) {
		return (CrowCompletableFuture<Void>) super.thenRun(action);
	}

	@Override
	public CrowCompletableFuture<Void> thenRunAsync(Runnable action) {
		return (CrowCompletableFuture<Void>) super.thenRunAsync(action);
	}

	@Override
	public CrowCompletableFuture<Void> thenRunAsync(Runnable action,
													Executor executor) {
		return (CrowCompletableFuture<Void>) super.thenRunAsync(action, executor);
	}

	@Override
	public <U,V> CrowCompletableFuture<V> thenCombine(
			CompletionStage<? extends U> other,
			BiFunction<? super T,? super U,? extends V> fn) {
		return (CrowCompletableFuture<V>) super.thenCombine(other, fn);
	}

	@Override
	public <U,V> CrowCompletableFuture<V> thenCombineAsync(
			CompletionStage<? extends U> other,
			BiFunction<? super T,? super U,? extends V> fn) {
		return (CrowCompletableFuture<V>) super.thenCombineAsync(other, fn);
	}

	@Override
	public <U,V> CrowCompletableFuture<V> thenCombineAsync(
			CompletionStage<? extends U> other,
			BiFunction<? super T,? super U,? extends V> fn, Executor executor) {
		return (CrowCompletableFuture<V>) super.thenCombineAsync(other, fn, executor);
	}

	@Override
	public <U> CrowCompletableFuture<Void> thenAcceptBoth(
			CompletionStage<? extends U> other,
			BiConsumer<? super T, ? super U> action) {
		return (CrowCompletableFuture<Void>) super.thenAcceptBoth(other, action);
	}

	@Override
	public <U> CrowCompletableFuture<Void> thenAcceptBothAsync(
			CompletionStage<? extends U> other,
			BiConsumer<? super T, ? super U> action) {
		return (CrowCompletableFuture<Void>) super.thenAcceptBothAsync(other, action);
	}

	@Override
	public <U> CrowCompletableFuture<Void> thenAcceptBothAsync(
			CompletionStage<? extends U> other,
			BiConsumer<? super T, ? super U> action, Executor executor) {
		return (CrowCompletableFuture<Void>) super.thenAcceptBothAsync(other, action, executor);
	}

	@Override
	public CrowCompletableFuture<Void> runAfterBoth(
			CompletionStage<?> other,
			Runnable action) {
		return (CrowCompletableFuture<Void>) super.runAfterBoth(other, action);
	}

	@Override
	public CrowCompletableFuture<Void> runAfterBothAsync(
			CompletionStage<?> other,
			Runnable action) {
		return (CrowCompletableFuture<Void>) super.runAfterBothAsync(other, action);
	}

	@Override
	public CrowCompletableFuture<Void> runAfterBothAsync(
			CompletionStage<?> other,
			Runnable action,
			Executor executor) {
		return (CrowCompletableFuture<Void>) super.runAfterBothAsync(other, action, executor);
	}

	@Override
	public <U> CrowCompletableFuture<U> applyToEither(
			CompletionStage<? extends T> other, Function<? super T, U> fn) {
		return (CrowCompletableFuture<U>) super.applyToEither(other, fn);
	}

	@Override
	public <U> CrowCompletableFuture<U> applyToEitherAsync(
			CompletionStage<? extends T> other, Function<? super T, U> fn) {
		return (CrowCompletableFuture<U>) super.applyToEitherAsync(other, fn);
	}

	@Override
	public <U> CrowCompletableFuture<U> applyToEitherAsync(
			CompletionStage<? extends T> other, Function<? super T, U> fn,
			Executor executor) {
		return (CrowCompletableFuture<U>) super.applyToEitherAsync(other, fn, executor);
	}

	@Override
	public CrowCompletableFuture<Void> acceptEither(
			CompletionStage<? extends T> other, Consumer<? super T> action) {
		return (CrowCompletableFuture<Void>) super.acceptEither(other, action);
	}

	@Override
	public CrowCompletableFuture<Void> acceptEitherAsync(
			CompletionStage<? extends T> other, Consumer<? super T> action) {
		return (CrowCompletableFuture<Void>) super.acceptEitherAsync(other, action);
	}

	@Override
	public CrowCompletableFuture<Void> acceptEitherAsync(
			CompletionStage<? extends T> other, Consumer<? super T> action,
			Executor executor) {
		return (CrowCompletableFuture<Void>) super.acceptEitherAsync(other, action, executor);
	}

	@Override
	public CrowCompletableFuture<Void> runAfterEither(
			CompletionStage<?> other,
			Runnable action) {
		return (CrowCompletableFuture<Void>) super.runAfterEither(other, action);
	}

	@Override
	public CrowCompletableFuture<Void> runAfterEitherAsync(
			CompletionStage<?> other,
			Runnable action) {
		return (CrowCompletableFuture<Void>) super.runAfterEitherAsync(other, action);
	}

	@Override
	public CrowCompletableFuture<Void> runAfterEitherAsync(
			CompletionStage<?> other,
			Runnable action,
			Executor executor) {
		return (CrowCompletableFuture<Void>) super.runAfterEitherAsync(other, action, executor);
	}

	@Override
	public <U> CrowCompletableFuture<U> thenCompose(
			Function<? super T, ? extends CompletionStage<U>> fn) {
		return (CrowCompletableFuture<U>) super.thenCompose(fn);
	}

	@Override
	public <U> CrowCompletableFuture<U> thenComposeAsync(
			Function<? super T, ? extends CompletionStage<U>> fn) {
		return (CrowCompletableFuture<U>) super.thenComposeAsync(fn);
	}

	@Override
	public <U> CrowCompletableFuture<U> thenComposeAsync(
			Function<? super T, ? extends CompletionStage<U>> fn,
			Executor executor) {
		return (CrowCompletableFuture<U>) super.thenComposeAsync(fn, executor);
	}

	@Override
	public CrowCompletableFuture<T> whenComplete(
			BiConsumer<? super @Nullable T, ? super @Nullable Throwable> action) {
		// Marking happens at registration, before the action runs, and also covers the ancestors;
		// handle, exceptionally, get and join below do the same.
		markExceptionsHandled();
		return (CrowCompletableFuture<T>) super.whenComplete(action);
	}

	@Override
	public CrowCompletableFuture<T> whenCompleteAsync(
			BiConsumer<? super @Nullable T, ? super @Nullable Throwable> action) {
		markExceptionsHandled();
		return (CrowCompletableFuture<T>) super.whenCompleteAsync(action);
	}

	@Override
	public CrowCompletableFuture<T> whenCompleteAsync(
			BiConsumer<? super @Nullable T, ? super @Nullable Throwable> action,
			Executor executor) {
		markExceptionsHandled();
		return (CrowCompletableFuture<T>) super.whenCompleteAsync(action, executor);
	}

	@Override
	public <U> CrowCompletableFuture<U> handle(
			BiFunction<? super T, Throwable, ? extends U> fn) {
		markExceptionsHandled();
		return (CrowCompletableFuture<U>) super.handle(fn);
	}

	@Override
	public <U> CrowCompletableFuture<U> handleAsync(
			BiFunction<? super T, Throwable, ? extends U> fn) {
		markExceptionsHandled();
		return (CrowCompletableFuture<U>) super.handleAsync(fn);
	}

	@Override
	public <U> CrowCompletableFuture<U> handleAsync(
			BiFunction<? super T, Throwable, ? extends U> fn, Executor executor) {
		markExceptionsHandled();
		return (CrowCompletableFuture<U>) super.handleAsync(fn, executor);
	}

	@Override
	public CrowCompletableFuture<T> exceptionally(Function<Throwable, ? extends T> fn) {
		markExceptionsHandled();
		return (CrowCompletableFuture<T>) super.exceptionally(fn);
	}
	//endregion

	@Override
	public T get() throws InterruptedException, ExecutionException {
		// A blocking caller receives the failure itself, wrapped in an ExecutionException, so the
		// failure counts as handled.
		markExceptionsHandled();
		return super.get();
	}

	@Override
	public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		markExceptionsHandled();
		return super.get(timeout, unit);
	}

	@Override
	public T join() {
		markExceptionsHandled();
		return super.join();
	}

	@Override
	public Executor defaultExecutor() {
		// CompletableFuture uses this for async methods given no executor, including the
		// thenApplyAsync hop in supplyOn and runOn.
		return defaultCpuExecutor;
	}
}
