/*
 * Expects uncategorizedFailure with an exception that has no message to give a failure result with
 * an empty uuid.
 */
package ch.jaldania.client.services.backup.indexer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IndexingTest {

    @Test
    void exceptionWithoutMessageIsAFailure() {
        IndexingResult result = IndexingResult.uncategorizedFailure(new NullPointerException());

        assertTrue(result.isFailure());
        assertTrue(result.getUuid().isEmpty());
    }
}
