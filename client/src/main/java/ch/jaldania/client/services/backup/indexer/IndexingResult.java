/*
 * Carries the outcome of indexing one item or a tree of items: the id assigned on success, the
 * last failure reason, whether a failure should break every parent, and a byte count. Results are
 * made only through the static factories. A parent's result is folded from its children's results
 * by success(UUID, Collection), so failures and byte totals travel up the tree.
 */
package ch.jaldania.client.services.backup.indexer;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class IndexingResult {
    @Nullable
    private final UUID uuidOnSuccess;

    @Nullable
    private final String lastFailureReason;

    private final boolean isTotalFailure;

    private final long numberOfBytesInTotal;

    private IndexingResult(@Nullable UUID uuidOnSuccess, @Nullable String lastFailureReason, boolean isTotalFailure, long numberOfBytesInTotal) {
        this.uuidOnSuccess = uuidOnSuccess;
        this.lastFailureReason = lastFailureReason;
        this.isTotalFailure = isTotalFailure;
        this.numberOfBytesInTotal = numberOfBytesInTotal;
    }

    public static IndexingResult success(UUID uuid, long numberOfBytesInTotal) {
        return new IndexingResult(uuid, null, false, numberOfBytesInTotal);
    }

    /**
     * Folds the children. For example, children with 100 and 50 bytes, one with reason "x" and one
     * total failure, give 150 bytes, reason "x" and isTotalFailure true. Only the last non-null
     * reason in iteration order survives, and an empty collection yields a plain success with 0
     * bytes.
     */
    public static IndexingResult success(UUID uuid, Collection<IndexingResult> childResults) {
        String lastFailureReason = null;
        boolean isTotalFailure = false;
        long numberOfBytesInTotal = 0;

        for (IndexingResult childResult : childResults) {
            if (childResult.lastFailureReason != null) {
                lastFailureReason = childResult.lastFailureReason;
            }
            isTotalFailure |= childResult.isTotalFailure;
            numberOfBytesInTotal += childResult.numberOfBytesInTotal;
        }

        return new IndexingResult(uuid, lastFailureReason, isTotalFailure, numberOfBytesInTotal);
    }

    public static long sumBytesInTotal(Collection<IndexingResult> indexingResults) {
        return indexingResults.stream().mapToLong(IndexingResult::getNumberOfBytesInTotal).sum();
    }

    /**
     * Leaves isTotalFailure false, so a parent folding this child becomes a failure by reason but
     * is not marked total.
     */
    public static IndexingResult uncategorizedFailure(String reason) {
        return new IndexingResult(null, reason, false, 0);
    }

    public static IndexingResult uncategorizedFailure(Throwable exception) {
        // An exception without a message still needs a reason, or isFailure would report false.
        return new IndexingResult(null, exception.getMessage() != null ? exception.getMessage() : exception.toString(), false, 0);
    }

    /**
     * Total failure means that all parent elements in the tree will also be considered broken and therefore not be indexed.
     */
    public static IndexingResult totalFailure(String reason) {
        return new IndexingResult(null, reason, true, 0);
    }

    /**
     * Also true for a success built from children when any child carried a reason.
     */
    public boolean isFailure() {
        return lastFailureReason != null;
    }

    public boolean isTotalFailure() {
        return isTotalFailure;
    }

    public Optional<String> getLastFailureReason() {
        return Optional.ofNullable(lastFailureReason);
    }

    public Optional<UUID> getUuid() {
        return Optional.ofNullable(uuidOnSuccess);
    }

    public long getNumberOfBytesInTotal() {
        return numberOfBytesInTotal;
    }

    @Override
    public String toString() {
        return "IndexingResult{" +
                "uuidOnSuccess=" + uuidOnSuccess +
                ", lastFailureReason='" + lastFailureReason + '\'' +
                ", isTotalFailure=" + isTotalFailure +
                ", numberOfBytesInTotal=" + numberOfBytesInTotal +
                '}';
    }
}
