/*
 * Ordered list that takes a private copy of its input and offers only read access: indexed get,
 * size, stream, iteration and a read-only view. Equality, hash and text all come from the wrapped
 * list.
 */
package ch.jaldania.architecture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * An ordered list that cannot change after it is built, so it may be shared between threads.
 */
public final class ImmutableList<T> implements Iterable<T> {

    /**
     * One instance is shared by every of() call. Casting it to any element type is sound because
     * it holds no element.
     */
    private static final ImmutableList<?> EMPTY = new ImmutableList<>(List.of());

    private final List<T> elements;

    public ImmutableList(final Collection<? extends T> elements) {
        // The copy keeps later changes to the caller's collection from showing here. The
        // unmodifiable wrapper makes the view from getView and the iterator reject writes. Null
        // elements pass through.
        this.elements = Collections.unmodifiableList(new ArrayList<>(elements));
    }

    @SuppressWarnings("unchecked")
    public static <T> ImmutableList<T> of() {
        return (ImmutableList<T>) EMPTY;
    }

    public static <T> Collector<T, ?, ImmutableList<T>> toImmutableList() {
        // Collects into a list first, and the constructor then copies that list once more.
        return Collectors.collectingAndThen(Collectors.toList(), ImmutableList::new);
    }

    public T get(final int index) {
        return elements.get(index);
    }

    public int size() {
        return elements.size();
    }

    public Stream<T> stream() {
        return elements.stream();
    }

    /** An unmodifiable view of the elements. */
    public List<T> getView() {
        return elements;
    }

    @Override
    public Iterator<T> iterator() {
        return elements.iterator();
    }

    @Override
    public boolean equals(final Object o) {
        // Two instances are equal when their elements are equal in the same order. A plain List is
        // never equal, even with the same content.
        return o instanceof ImmutableList<?> other && elements.equals(other.elements);
    }

    @Override
    public int hashCode() {
        return elements.hashCode();
    }

    @Override
    public String toString() {
        return elements.toString();
    }
}
