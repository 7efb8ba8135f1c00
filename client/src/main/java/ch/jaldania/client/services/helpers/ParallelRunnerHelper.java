package ch.jaldania.client.services.helpers;

import java.lang.invoke.MethodHandles;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParallelRunnerHelper {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final ExecutorService virtualThreadExecutor = ThreadPoolHelper.newVirtualThreadExecutor("parallel-runner-helper");

    private ParallelRunnerHelper() {
    }

    /**
     * Runs a and b concurrently on virtual threads, then combines the results on the calling
     * thread. futureA is awaited first, so a's failure surfaces before b's.
     */
    public static <A, B, R> R run(Supplier<A> a, Supplier<B> b, BiFunction<A, B, R> function) {
        final Future<A> futureA = virtualThreadExecutor.submit(a::get);
        final Future<B> futureB = virtualThreadExecutor.submit(b::get);
        try {
            return function.apply(futureA.get(), futureB.get());
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            // Unchecked exceptions from a supplier are rethrown as they are. Checked ones and
            // interrupts are wrapped.
            if (e.getCause() instanceof RuntimeException re) {
                throw re;
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Returns whichever supplier produces a value first; the later complete call has no effect.
     * If both fail, the second failure is thrown, wrapped in a CompletionException.
     */
    public static <T> T getFirstCompleting(Supplier<T> a, Supplier<T> b) {
        final var resultFuture = new CrowCompletableFuture<T>();
        final var failures = new AtomicInteger();
        virtualThreadExecutor.submit(() -> {
            try {
                resultFuture.complete(a.get());
            } catch (RuntimeException e) {
                logger.error("Unexpected exception", e);
                if (failures.incrementAndGet() == 2) {
                    resultFuture.completeExceptionally(e);
                }
            }
        });
        virtualThreadExecutor.submit(() -> {
            try {
                resultFuture.complete(b.get());
            } catch (RuntimeException e) {
                logger.error("Unexpected exception", e);
                if (failures.incrementAndGet() == 2) {
                    resultFuture.completeExceptionally(e);
                }
            }
        });
        return resultFuture.join();
    }

    /**
     * Runs <code>expensiveValueFunction</code> on all inputs in parallel on the given executor and collects the results
     * into a map with cheaply calculated keys.
     *
     * @param inputs                   to run <code>cheapKeyFunction</code> and <code>expensiveValueFunction</code> on.
     * @param cheapKeyFunction         to convert individual entries in <code>inputs</code> to keys in the final map.
     *                                 Function must be very cheap to run.
     * @param expensiveValueFunction is run on all entries in <code>inputs</code>. Should be expensive to run to get the advantage
     *                                 of running in multiple threads.
     * @return A map with <code>cheapKeyFunction(entry)</code> as keys and <code>expensiveValueFunction(entry)</code> as values.
     */
    public static <I, K, V> Map<K, V> mapInParallelToMap(Executor executor, Stream<I> inputs, Function<I, K> cheapKeyFunction, Function<I, V> expensiveValueFunction) {
        // All tasks are submitted while collecting, before any waiting. toMap throws
        // IllegalStateException if two inputs yield the same key.
        Map<K, CompletableFuture<V>> promises = inputs.collect(Collectors.toMap(cheapKeyFunction, input -> CompletableFuture.supplyAsync(() -> expensiveValueFunction.apply(input), executor)));
        // If any value function threw, join throws CompletionException and no partial map is
        // returned.
        CompletableFuture.allOf(promises.values().toArray(CompletableFuture[]::new)).join();
        return promises.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().join()));
    }
}
