/*
 * Caches one value per key, tags it with an eTag built from its hash code, and lets callers wait
 * for the next change. valueChanged stores a new entry and, when the eTag differs from the stored
 * one, runs the key's observers and completes the key's pending promise. Waiters get that promise,
 * or the current entry at once when their eTag is stale, raced against a timeout that yields the
 * current value. Each completed promise removes itself and is replaced by a fresh one.
 */
package ch.jaldania.client.services.helpers;

import ch.jaldania.architecture.ActualValueIsThreadSafe;
import ch.jaldania.common.services.Constants;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

/**
 * Recalculates some data for a given key and lets callers wait until that data changes.
 *
 * @param <K> The key type
 * @param <V> The type of the data (e.g. a boolean value)
 */
public class WhenChanged<K, V> {
    private final ConcurrentHashMap<K, Entry<V>> currentValues = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<K, CrowCompletableFuture<Entry<V>>> valuesWhenChanged = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<K, CopyOnWriteArrayList<Runnable>> changeObservers = new ConcurrentHashMap<>();
    private final Function<K, V> recalculationFunction;

    public WhenChanged(Function<K, V> recalculationFunction) {
        this.recalculationFunction = recalculationFunction;
    }

    public Entry<V> getCurrentValue(K key) {
        Entry<V> currentValue = currentValues.get(key);
        if (currentValue != null) {
            return currentValue;
        } else {
            // Computed outside any lock; if another thread stored an entry meanwhile, putIfAbsent
            // keeps that one, but this call still returns the newly computed entry.
            Entry<V> newEntry = new Entry<>(recalculationFunction.apply(key));
            currentValues.putIfAbsent(key, newEntry);
            return newEntry;
        }
    }

    private CompletionStage<Entry<V>> getValueIfChanged(K key, Optional<String> oldETag, Consumer<Throwable> onException) {
        var await = getCurrentPromise(key, onException);
        if (oldETag.isEmpty()) {
            return await;
        } else {
            var currentValue = getCurrentValue(key);
            // A matching eTag means the caller already has this value, so it waits; a caller eTag
            // of "1231" against a current "1237" returns the current entry at once.
            if (currentValue.getETag().equals(oldETag.get())) {
                return await;
            } else {
                return CrowCompletableFuture.completedFuture(currentValue);
            }
        }
    }

    public CrowCompletableFuture<Entry<V>> getValueIfChanged(K key, Optional<String> oldETag, Consumer<Throwable> onException, Duration timeout) {
        CompletionStage<Entry<V>> awaitValueChange = getValueIfChanged(key, oldETag, onException);
        // When the timeout fires, this stage yields whatever value is current then, so a caller
        // whose value did not change still gets an answer.
        CompletionStage<Entry<V>> awaitTimeout = new CrowCompletableFutureWithTimeout<>(timeout, () -> Constants.VOID).thenApply(v -> getCurrentValue(key));
        return CompletionStageHelper.waitForFirst(awaitValueChange, awaitTimeout);
    }

    private CrowCompletableFuture<Entry<V>> getCurrentPromise(K key, Consumer<Throwable> onException) {
        // onException is used only when this call creates the promise; later callers share the
        // existing promise and its first handler.
        return valuesWhenChanged.computeIfAbsent(key, absentKey -> createNewPromise(absentKey, onException));
    }

    private CrowCompletableFuture<Entry<V>> createNewPromise(K key, Consumer<Throwable> onException) {
        var newAwait = new CrowCompletableFuture<Entry<V>>();
        newAwait
                .whenComplete((p, te) -> {
                    // Removed first so that getCurrentPromise below finds no entry and creates a
                    // new, uncompleted promise instead of returning this completed one.
                    valuesWhenChanged.remove(key);
                    handleException(te, onException);
                    getCurrentPromise(key, onException);
                });
        return newAwait;
    }

    public void valueChanged(K key) {
        valueChanged(key, recalculationFunction.apply(key));
    }

    public void valueChanged(K key, V newValue) {
        var newEntry = new Entry<>(newValue);
        // The new entry is stored even when its eTag equals the old one; only the notifications
        // below depend on the comparison.
        var oldValue = currentValues.put(key, newEntry);

        // Equal hash codes count as no change: storing true again over true gives the same eTag
        // "1231" and wakes nobody.
        if (oldValue == null || !newEntry.getETag().equals(oldValue.getETag())) {
            var currentChangeObservers = changeObservers.get(key);
            if (currentChangeObservers != null) {
                // Observers run synchronously on the calling thread, before any waiter is woken.
                currentChangeObservers.forEach(Runnable::run);
            }
            var await = valuesWhenChanged.get(key);
            if (await != null) {
                await.complete(newEntry);
            }
        }
    }

    public void onChange(K key, Runnable action) {
        // CopyOnWriteArrayList lets observers be added while valueChanged iterates over the same
        // list.
        changeObservers.computeIfAbsent(key, o -> new CopyOnWriteArrayList<>()).add(action);
    }

    /**
     * Runs inside the promise's completion callback, so on failure that callback's thread is held
     * for five seconds before the next promise exists.
     */
    private void handleException(@Nullable Throwable throwable, Consumer<Throwable> onException) {
        if (throwable != null) {
            onException.accept(throwable);
            try {
                // back off before the promise is created again
                Thread.sleep(5000);
            } catch (InterruptedException ignored) {
            }
        }
    }

    @Override
    public String toString() {
        return "WhenChanged{" +
                currentValues.size() + " currentValues, " +
                valuesWhenChanged.size() + " valuesWhenChanged" +
                '}';
    }

    public static class Entry<T> {
        @ActualValueIsThreadSafe
        private final T value;
        private final String eTag;

        public Entry(T value) {
            this.value = value;
            // A null value fails here with NullPointerException; the eTag is the decimal hash
            // code, such as "1231" for Boolean true.
            this.eTag = String.valueOf(value.hashCode());
        }

        public T getValue() {
            return value;
        }

        public String getETag() {
            return eTag;
        }

        @Override
        public String toString() {
            return "Entry{" +
                    "value=" + value +
                    ", eTag='" + eTag + '\'' +
                    '}';
        }
    }
}
