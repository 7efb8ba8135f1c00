/*
 * Checks how DanglingDataCalculation combines its marks. Two files with the same hash are expected
 * to give one entry. A hash still used by a file whose id was marked not dangling is expected to
 * stay out of the result, even though another file with that hash was marked potentially dangling.
 */
package ch.jaldania.client.services.backup.deleter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.jaldania.architecture.ImmutableList;
import ch.jaldania.client.services.entities.backup.File;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class DanglingDataCalculationTest {

    private static File file(int... values) {
        // Each File gets a random id, so equal hashes come from distinct files; the given values
        // become the file's single hash.
        return new File(UUID.randomUUID(), "f", 0, 1, (byte) 'g', new byte[16], new ImmutableList<>(List.of(bytes(values))));
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        // The cast keeps the low 8 bits, so 255 would become -1.
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }

    @Test
    void equalHashesCountOnceAndAHashStillInUseIsNotDangling() {
        DanglingDataCalculation calculation = new DanglingDataCalculation();
        calculation.markPotentiallyDangling(file(1, 2, 3));
        calculation.markPotentiallyDangling(file(1, 2, 3));
        calculation.markPotentiallyDangling(file(7, 7));
        File kept = file(7, 7);
        calculation.markNotDangling(kept.getId());
        calculation.markPotentiallyDangling(kept);

        var hashes = calculation.getRemainingDanglingHashes();

        assertEquals(1, hashes.size());
        // A new array matches only if the returned collection compares byte arrays by content,
        // because plain arrays use identity equals.
        assertTrue(hashes.contains(new byte[]{1, 2, 3}));
    }
}
