/*
 * Checks that closing the datablock stream after reading only its first block closes every input
 * stream that createDatablock opened from the supplier.
 */
package ch.jaldania.client.services.backup.transmission;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.jaldania.client.services.encryption.EncryptionService;
import ch.jaldania.client.services.encryption.strategy.EncryptionStrategy;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class BackupDataFactoryTest {

    @Test
    void closingTheBlockStreamEarlyClosesTheData() throws Exception {
        byte[] data = new byte[10_000];
        new Random(1).nextBytes(data);
        List<Boolean> closed = new ArrayList<>();
        var encryptionService = new EncryptionService(new SecretKeySpec(new byte[32], "AES"), EncryptionStrategy.getBest());

        var created = new BackupDataFactory().createDatablock(() -> {
            // Each call to the supplier adds its own slot, so every stream the factory opens is
            // tracked separately.
            int index = closed.size();
            closed.add(false);
            return new ByteArrayInputStream(data) {
                @Override
                public void close() {
                    // The index is captured at creation, so each stream marks only its own slot.
                    closed.set(index, true);
                }
            };
        }, encryptionService, 100);
        // findFirst consumes one block; the try-with-resources then closes the stream with the
        // rest still unread.
        try (var blocks = created.datablockStream()) {
            blocks.findFirst();
        }

        // The list is the failure message, so a failure shows which opened streams stayed open.
        assertTrue(closed.stream().allMatch(c -> c), closed.toString());
    }
}
