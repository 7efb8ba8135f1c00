/*
 * Immutable key-value pair used as a stream element, with collectors that turn a stream of pairs
 * into a map or into a map of lists.
 */
package ch.jaldania.client.services.helpers;

import ch.jaldania.architecture.NotThreadSafe;
import ch.jaldania.architecture.NotThreadSafeReason;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collector;
import java.util.stream.Collectors;

@NotThreadSafe(reason = NotThreadSafeReason.onlyUsedLocally)
public class MapEntry<K, V> {
    private final K key;
    private final V value;

    public MapEntry(K key, V value) {
        this.key = key;
        this.value = value;
    }


    public static <K, V> Collector<MapEntry<K, V>, ?, Map<K, V>> collectToMap() {
        // Collectors.toMap throws IllegalStateException when two entries share a key, and
        // NullPointerException on a null value.
        return Collectors.toMap(entry -> entry.key, entry -> entry.value);
    }

    public static <K, V> Collector<MapEntry<K, V>, ?, Map<K, List<V>>> groupedByKey() {
        // Keeps every value per key, in stream order, in a HashMap; entries with the same key are
        // grouped rather than rejected.
        return Collectors.groupingBy(entry -> entry.key, HashMap::new, Collectors.mapping(entry -> entry.value, Collectors.toList()));
    }

    @Override
    public String toString() {
        return "MapEntry{" +
                "key=" + key +
                ", value=" + value +
                '}';
    }
}
