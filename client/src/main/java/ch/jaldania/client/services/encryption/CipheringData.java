package ch.jaldania.client.services.encryption;

import ch.jaldania.client.services.encryption.strategy.SigningStrategy;

import java.security.KeyPair;
import java.security.PrivateKey;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wrapper for the data required to sign and encrypt traffic to a single friend as well as the one used to store one's
 * own files.
 * <p>
 * Also see {@link CipheringDataService}.
 */
public class CipheringData {
	/**
	 * For encryption (and decryption)
	 */
	private final byte[] encryptionKey;
	/**
	 * Used to rebuild SecretKeys from bytes
	 */
	private final String encryptionKeyAlgorithm;
	/**
	 * Corresponding to signing private key
	 */
	private final byte[] signingPublicKey;
	/**
	 * Different for each user, used to sign messages
	 * Empty means key was not generated yet
	 */
	private final byte[] signingPrivateKey;
	/**
	 * Id of the strategy used for signature validation
	 * 	Not using the actual class
	 */
	private final byte signingStrategy;


	/**
	 * Use {@link #CipheringData(SecretKey, SigningStrategy, KeyPair)} to instantiate properly.
	 */
	@Deprecated
	public CipheringData() {
		// Empty key arrays mark an instance without a signing key pair; isPublicPrivateKeyDefined
		// then reports false, and CipheringDataService generates a pair.
		encryptionKey = new byte[0];
		encryptionKeyAlgorithm = "unknown";
		signingPublicKey = new byte[0];
		signingPrivateKey = new byte[0];
		signingStrategy = (byte) 0x2D;
	}

	public CipheringData(final SecretKey encryptionKey,
	                     final SigningStrategy signingStrategy,
	                     final KeyPair publicAndPrivateKey
	) {
		this.encryptionKey = encryptionKey.getEncoded();
		this.encryptionKeyAlgorithm = encryptionKey.getAlgorithm();
		this.signingPublicKey = publicAndPrivateKey.getPublic().getEncoded();
		this.signingPrivateKey = publicAndPrivateKey.getPrivate().getEncoded();
		this.signingStrategy = signingStrategy.getId();

		// Both halves of the pair must use the algorithm the strategy names, or construction fails
		// with IllegalArgumentException.
		if (!signingStrategy.getKeyAlgorithmName().equals(publicAndPrivateKey.getPublic().getAlgorithm())) {
			throw new IllegalArgumentException("Algorithm of public key (" + publicAndPrivateKey.getPublic()
					.getAlgorithm() + ") does not match the one required by " + signingStrategy);
		}
		if (!signingStrategy.getKeyAlgorithmName().equals(publicAndPrivateKey.getPrivate().getAlgorithm())) {
			throw new IllegalArgumentException("Algorithm of private key (" + publicAndPrivateKey.getPrivate()
					.getAlgorithm() + ") does not match the one required by " + signingStrategy);
		}
		// Rebuilding both keys from their encodings makes an encoding the strategy cannot parse
		// fail here, not at first signing. The results are discarded.
		tryGetPublicKey();
		tryGetPrivateKey();
	}

	public SecretKey getEncryptionKey() {
		// Builds a new SecretKeySpec from the stored bytes and algorithm name on each call.
		return new SecretKeySpec(encryptionKey, encryptionKeyAlgorithm);
	}

	public byte getSigningStrategyId() {
		return signingStrategy;
	}

	/**
	 * @return raw public key bytes to give to the SigningService
	 */
	public byte[] getRawPublicKey() {
		// This is the stored array itself; changing it changes this instance.
		return signingPublicKey;
	}

	private void tryGetPublicKey() {
		SigningStrategy.getById(signingStrategy).buildPublicKey(signingPublicKey);
	}

	/**
	 * @return real, already built private key object to give to the signingService
	 */
	public PrivateKey getPrivateKey() {
		// Rebuilt from the encoded bytes on every call, using the strategy looked up by the stored
		// id.
		return tryGetPrivateKey();
	}

	/**
	 * Also used to validate the key during construction time
	 *
	 * @return private key
	 */
	private PrivateKey tryGetPrivateKey() {
		return SigningStrategy.getById(signingStrategy).buildPrivateKey(signingPrivateKey);
	}

	@Deprecated
	boolean isPublicPrivateKeyDefined() {
		// Only the private key is checked; an empty array means no pair was generated yet.
		return signingPrivateKey.length > 0;
	}

	@Override
	public String toString() {
		// Prints only array lengths, so key material never reaches logs.
		return "CipheringData{" + encryptionKey.length + "bytes " + "encryptionKey, " + "encryptionKeyAlgorithm='"
				+ encryptionKeyAlgorithm + '\'' + ", " + signingPublicKey.length + "bytes signingPublicKey, " + signingPrivateKey.length
				+ "bytes signingPrivateKey, " + "signingStrategy=" + signingStrategy + '}';
	}
}
