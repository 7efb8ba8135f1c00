package ch.jaldania.client.services.helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

/**
 * Keeps at most <code>size</code> elements; once full, a random element is replaced by each newly added one.
 */
public class SamplingCollection<T> {
    private final int size;
    private final List<T> backingCollection;

    public SamplingCollection(int size) {
        this.size = size;
        // Single calls are synchronized; add is synchronized as a whole, so its size check, remove
        // and add see no other add in between.
        backingCollection = Collections.synchronizedList(new ArrayList<>(size));
    }

    public synchronized void add(T element) {
        if (backingCollection.size() == size) {
            try {
                // Picks an index in [0, size). For example, size 10 gives 0 to 9.
                backingCollection.remove((int) (Math.random() * size));
            } catch (IndexOutOfBoundsException e) {
                add(element); // retry
            }
        }
        backingCollection.add(element);
    }

    public T get(int index) {
        return backingCollection.get(index);
    }

    public Stream<T> stream() {
        // Streams a copy taken under the list's lock, so a concurrent add cannot break the iteration.
        return new ArrayList<>(backingCollection).stream();
    }

    @Override
    public String toString() {
        return "SamplingCollection{" +
                "size=" + size +
                ", backingCollection=" + backingCollection +
                '}';
    }
}
