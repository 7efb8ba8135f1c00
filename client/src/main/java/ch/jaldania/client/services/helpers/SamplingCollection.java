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
        // Single calls are synchronized, but the size check and the remove in add are separate
        // calls.
        backingCollection = Collections.synchronizedList(new ArrayList<>(size));
    }

    public void add(T element) {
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
        // Iterating this stream is not guarded by the list's lock.
        return backingCollection.stream();
    }

    @Override
    public String toString() {
        return "SamplingCollection{" +
                "size=" + size +
                ", backingCollection=" + backingCollection +
                '}';
    }
}
