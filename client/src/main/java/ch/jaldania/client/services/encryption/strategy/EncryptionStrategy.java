/*
 * Adds encryption to the reading operations, so every encryption strategy can also decrypt, and
 * names the strategy that new data should use.
 */
package ch.jaldania.client.services.encryption.strategy;

import ch.jaldania.architecture.NotThreadSafe;
import ch.jaldania.architecture.NotThreadSafeReason;
import ch.jaldania.client.services.helpers.IoSupplier;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.SecretKey;

public interface EncryptionStrategy extends DecryptionStrategy {

    EncryptedDataStream encrypt(final IoSupplier<InputStream> data, final SecretKey secret) throws IOException;

    EncryptedData encrypt(final byte[] data, final SecretKey secret);

    EncryptedDataStream encryptWithGivenIv(final byte[] iv, final InputStream data, final SecretKey secret);

    /**
     * Returns the shared instance that DecryptionStrategy.getById also returns for id 'g', so data
     * written now carries that id.
     */
    static EncryptionStrategy getBest() {
        return AesCbcPkcs5PaddingPbkdf2WithHmacSha512x200000SivSha256DeflateEncryptThenMac.INSTANCE;
    }

    class InternalEncryptionError extends RuntimeException {
        public InternalEncryptionError(final Throwable cause) {
            super(cause);
        }
    }

    /**
     * Records compare components with equals, which for arrays means identity, so two results
     * holding equal bytes are not equal.
     */
    @SuppressWarnings("java:S6218")
    @NotThreadSafe(reason = NotThreadSafeReason.onlyUsedLocally)
    /**
     * reason: uses byte[] for iv
     * reason: InputStream is not threadsafe
     */
    record EncryptedDataStream(byte[] iv, InputStream encryptedData) {
    }

    /**
     * The IV travels beside the ciphertext because the matching decrypt overload takes it as a
     * separate argument.
     */
    @SuppressWarnings("java:S6218")
    /**
     * reason: uses byte[] for iv and encryptedData
     */
    record EncryptedData(byte[] iv, byte[] encryptedData) {
    }
}
