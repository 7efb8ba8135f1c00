package ch.jaldania.client.services.helpers;

import ch.jaldania.common.models.user.UserInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Allows storing different objects per friend. Missing entries are created with the empty value supplier on first access.
 * @param <T> Memory representation of some sort of information.
 */
public class HashMapByFriend<T> {
    /**
     * Keyed by friend id, so both getFor overloads reach the same entry.
     */
    private final ConcurrentHashMap<Long, T> backingCollection = new ConcurrentHashMap<>();
    private final Supplier<T> emptyValueSupplier;

    public HashMapByFriend(Supplier<T> emptyValueSupplier) {
        this.emptyValueSupplier = emptyValueSupplier;
    }

    public T getFor(UserInfo friend) {
        return getFor(friend.id());
    }

    public T getFor(long friendId) {
        // computeIfAbsent is atomic, so concurrent first accesses for one friend create a single
        // empty value, and every caller shares that instance.
        return backingCollection.computeIfAbsent(friendId, l -> emptyValueSupplier.get());
    }

    /**
     * The stream is weakly consistent and may or may not include entries created while it is
     * consumed.
     */
    public Stream<Map.Entry<Long, T>> getEntries() {
        return backingCollection.entrySet().stream();
    }

    @Override
    public String toString() {
        return "HashMapByFriend{" +
                "backingCollection=" + backingCollection +
                '}';
    }
}
