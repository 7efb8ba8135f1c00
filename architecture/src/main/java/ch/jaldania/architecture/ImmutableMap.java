/*
 * Read-only map built from a private copy of its input. Lookups return Optional, and the stream
 * collector builds instances through the constructor.
 */
package ch.jaldania.architecture;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

/**
 * A map that cannot change after it is built, so it may be shared between threads. A missing key
 * gives an empty Optional.
 */
public final class ImmutableMap<K, V> {

    private final Map<K, V> entries;

    public ImmutableMap(final Map<? extends K, ? extends V> entries) {
        // Copying into a HashMap means keySet iterates in hash order, not in the order of the
        // source map.
        this.entries = Collections.unmodifiableMap(new HashMap<>(entries));
    }

    public static <T, K, V> Collector<T, ?, ImmutableMap<K, V>> toImmutableMap(
            final Function<? super T, ? extends K> keyMapper, final Function<? super T, ? extends V> valueMapper) {
        // Collectors.toMap throws IllegalStateException on a duplicate key and
        // NullPointerException on a null value.
        return Collectors.collectingAndThen(Collectors.toMap(keyMapper, valueMapper), ImmutableMap::new);
    }

    public Optional<V> get(final K key) {
        // A key that is mapped to null gives the same empty Optional as a missing key.
        return Optional.ofNullable(entries.get(key));
    }

    public int size() {
        return entries.size();
    }

    public Set<K> keySet() {
        return entries.keySet();
    }

    @Override
    public String toString() {
        return entries.toString();
    }
}
