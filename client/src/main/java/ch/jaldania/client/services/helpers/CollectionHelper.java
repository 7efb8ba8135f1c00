/*
 * Static list helper that cuts a list into copied chunks of a fixed size.
 */
package ch.jaldania.client.services.helpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for collections.
 */
public class CollectionHelper {

    private CollectionHelper() { }

    /**
     * Consecutive chunks in input order, each at most chunkSize long and a copy of its part.
     * An empty list gives no chunk at all.
     */
    public static <T> List<List<T>> splitList(final List<T> list, final int chunkSize) {
        List<List<T>> chunks = new ArrayList<>();
        // For example, 5 elements with chunkSize 2 give [0,1], [2,3] and [4]. The last chunk holds
        // whatever is left over.
        for (int start = 0; start < list.size(); start += chunkSize) {
            // Each chunk is copied, so chunks do not change when the input list changes later.
            chunks.add(new ArrayList<>(list.subList(start, Math.min(start + chunkSize, list.size()))));
        }
        return chunks;
    }
}
