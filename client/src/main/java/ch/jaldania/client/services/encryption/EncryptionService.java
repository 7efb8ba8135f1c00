package ch.jaldania.client.services.encryption;

import ch.jaldania.architecture.ActualValueIsThreadSafe;
import ch.jaldania.architecture.NotThreadSafe;
import ch.jaldania.architecture.NotThreadSafeReason;
import ch.jaldania.client.services.encryption.strategy.DecryptionStrategy;
import ch.jaldania.client.services.encryption.strategy.EncryptionStrategy;
import ch.jaldania.client.services.helpers.IoSupplier;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * Provides encryption and decryption with a single secret key
 */
public class EncryptionService {
	@ActualValueIsThreadSafe
	private final SecretKey key;
	private final EncryptionStrategy defaultEncryptionStrategy;

	public EncryptionService(final SecretKey key, final EncryptionStrategy defaultEncryptionStrategy) {
		this.defaultEncryptionStrategy = defaultEncryptionStrategy;
		this.key = key;
	}

	/**
	 * Encrypts the given data using the default encryption strategy.
	 * All blocking, CPU intense task. Normal synchronous style.
	 * @param data data to encrypt, must not be null
	 * @return encrypted data, never null
	 */
	public EncryptedData encrypt(final byte[] data) {
		// The strategy travels with the result so the reader can pick the matching decryption
		// strategy.
		final EncryptionStrategy.EncryptedData encryptedData = defaultEncryptionStrategy.encrypt(data, key);
		return new EncryptedData(defaultEncryptionStrategy, encryptedData.iv(), encryptedData.encryptedData());
	}

	/**
	 * Streaming variant of {@link #encrypt(byte[])} for large amounts of data.
	 */
	public EncryptedDataStream encrypt(final IoSupplier<InputStream> data) throws IOException {
		final EncryptionStrategy.EncryptedDataStream encryptedData = defaultEncryptionStrategy.encrypt(data, key);
		return new EncryptedDataStream(defaultEncryptionStrategy, encryptedData.iv(), encryptedData.encryptedData());
	}

	/**
	 * Decrypts data whose first byte is the id of the strategy used to encrypt it.
	 * All blocking, CPU intense task. Normal synchronous style.
	 */
	public byte[] decryptOld(final byte[] encryptedData) {
		// Byte 0 is the strategy id; the remaining bytes, IV included, go to the strategy
		// unchanged.
		return tryDecryptSynchronouslyOld(encryptedData);
	}
	/**
	 * All blocking, CPU intense task. Normal synchronous style.
	 */
	private byte[] tryDecryptSynchronouslyOld(byte[] encryptedData) {
		final DecryptionStrategy decryptionStrategy;
		try {
			// An empty array throws ArrayIndexOutOfBoundsException here rather than
			// FailedToDecryptException.
			decryptionStrategy = DecryptionStrategy.getById(encryptedData[0]);
		} catch (final IllegalArgumentException exception) {
			// Only an IllegalArgumentException from getById is turned into
			// FailedToDecryptException.
			throw new FailedToDecryptException("Unknown encryption algorithm: '" + encryptedData[0] + "'");
		}
		// use only the part that is still encrypted
		return decryptionStrategy.decrypt(Arrays.copyOfRange(encryptedData, 1, encryptedData.length), key);
	}

	public InputStream decrypt(
			final DecryptionStrategy decryptionStrategy, final byte[] iv, final InputStream encryptedData
	) {
		return tryDecryptSynchronously(decryptionStrategy, iv, encryptedData);
	}

	private InputStream tryDecryptSynchronously(
			final DecryptionStrategy decryptionStrategy, final byte[] iv, final InputStream encryptedData
	) {
		// Unlike the byte-array variant, nothing here maps a wrong key to
		// FailedToDecryptException.
		return decryptionStrategy.decrypt(iv, encryptedData, key);
	}

	public byte[] decrypt(
			final byte encryptionStrategyId, final byte[] iv, final byte[] encryptedData
	) {
		// Here an unknown id propagates whatever getById throws, unwrapped.
		final DecryptionStrategy decryptionStrategy = DecryptionStrategy.getById(encryptionStrategyId);
		return tryDecryptSynchronously(decryptionStrategy, iv, encryptedData);
	}
	/**
	 * Lets callers split the IV from the ciphertext before calling decrypt.
	 */
	public int getInitializationVectorLength(
			final byte encryptionStrategyId
	) {
		return DecryptionStrategy.getById(encryptionStrategyId).getInitializationVectorLength();
	}

	/**
	 * All blocking, CPU intense task. Normal synchronous style.
	 */
	private byte[] tryDecryptSynchronously(
			final DecryptionStrategy decryptionStrategy, final byte[] iv, final byte[] encryptedData
	) {
		try {
			return decryptionStrategy.decrypt(iv, encryptedData, key);
		} catch (final DecryptionStrategy.WrongPasswordException e) {
			// Both a wrong key and altered data surface as this unchecked exception.
			throw new FailedToDecryptException("Could not decrypt data - was it rigged?", e);
		}
	}

	@NotThreadSafe(reason = NotThreadSafeReason.onlyUsedLocally) public record EncryptedDataStream(
			EncryptionStrategy encryptionStrategy, byte[] iv, InputStream encryptedData
	) {}

	public record EncryptedData(EncryptionStrategy encryptionStrategy, byte[] iv, byte[] encryptedData) {}

	public static class FailedToDecryptException extends RuntimeException {
		public FailedToDecryptException(final String message) {
			super(message);
		}
		public FailedToDecryptException(final String message, final Throwable cause) {
			super(message, cause);
		}
	}

	@Override public String toString() {
		return super.toString();
	}
}
