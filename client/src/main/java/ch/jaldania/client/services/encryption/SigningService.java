package ch.jaldania.client.services.encryption;

import ch.jaldania.client.services.encryption.strategy.SigningStrategy;
import ch.jaldania.client.services.entities.signing.PublicKey;
import ch.jaldania.common.models.user.UserInfo;

import java.lang.invoke.MethodHandles;
import java.security.PrivateKey;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signs data with the private key of the logged-in user and verifies signatures with the public keys stored for
 * friends.
 *
 * <p>
 * Takes care of all signing and signature verification. Is not responsible for sending this data,
 * but is the hub for calculating signatures.
 * </p>
 *
 * @see SigningStrategy
 */
public class SigningService {
	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private final PrivateKey privateKey;
	/**
	 * future proofing definition - default signature algorithm we are using
	 */
	private final SigningStrategy defaultSigningStrategy;
	/**
	 * For each friend one public key.
	 */
	private final Function<UserInfo, Optional<PublicKey>> publicKeysSupplier;
	private final UserInfo loggedInUser;

	public SigningService(
			final PrivateKey privateKey,
			final Function<UserInfo, Optional<PublicKey>> publicKeysSupplier,
			final UserInfo loggedInUser
	) {
		this.privateKey = privateKey;
		// Derived from the private key, so sign always uses an algorithm matching that key.
		this.defaultSigningStrategy = SigningStrategy.getBestWith(privateKey);
		this.publicKeysSupplier = publicKeysSupplier;
		this.loggedInUser = loggedInUser;
	}

	/**
	 * Builds a digital signature using the default signing algorithm using also our private key (as only we have that).
	 *
	 * @param data data to sign
	 * @return signature for the message, containing also the signing algorithm id.
	 */
	public Signature sign(final byte[] data) {
		final byte[] signature = defaultSigningStrategy.sign(data, privateKey);
		// Carries the strategy id and signer so the verifier can pick the algorithm and public
		// key.
		return new Signature(signature, defaultSigningStrategy.getId(), loggedInUser);
	}


	/**
	 * @param data      the signed data
	 * @param signature the signature to check, including the user who claims to have signed
	 * @return if the signature is valid for the given data and the public key stored for the signing friend
	 */
	public boolean verifySignature(
			final byte[] data,
			final Signature signature
	) {
		// The key is chosen by the user named inside the signature; the check below then decides
		// whether that claim holds.
		final Optional<PublicKey> optionalPublicKey = publicKeysSupplier.apply(signature.friend());
		if (optionalPublicKey.isEmpty()) {
			logger.warn(
					"Cannot verify a message claimed to be from {} because no public key is stored for this friend; treating the signature as invalid.",
					signature.friend()
			);
			// An unknown signer counts as an invalid signature, never an exception.
			return false;
		}
		// The key is built with the strategy stored alongside it; verification below uses the id
		// carried in the signature.
		final java.security.PublicKey pk = SigningStrategy.getById(optionalPublicKey.get().getSigningStrategyId())
				.buildPublicKey(optionalPublicKey.get().getRawPublicKey());

		final SigningStrategy signingStrategy = SigningStrategy.getById(signature.signingStrategyId());
		// Only exceptions from verify become false. Failures from getById or buildPublicKey above
		// propagate.
		try {
			return signingStrategy.verify(data, signature.signatureBytes(), pk);
		} catch (final RuntimeException exception) {
			logger.warn("Failed to verify signature. Marking it as invalid.", exception);
			return false;
		}
	}

	@Override public String toString() {
		// The private key is left out so it never reaches logs.
		return "SigningService{" + "defaultSigningStrategy=" + defaultSigningStrategy + ", publicKeysStorage=" + publicKeysSupplier + ", loggedInUser="
				+ loggedInUser + '}';
	}

	/**
	 * The {@link SigningService.Signature#signatureBytes()} with additional information about the algorithm and the signing user
	 */
	public record Signature(byte[] signatureBytes, byte signingStrategyId, UserInfo friend) {
		public static final Signature NULL_OBJECT = new Signature(new byte[0], (byte) 0x6E, UserInfo.NULL_OBJECT);

		/**
		 * For Deserialization framework only!
		 */
		@Deprecated public Signature() {
			this(new byte[0], (byte) 0x6E, UserInfo.NULL_OBJECT);
		}

		@Override public String toString() {
			return "Signature{" + signatureBytes.length + " signatureBytes, signingStrategyId=" + signingStrategyId + ", " + "friend=" + friend + '}';
		}
	}
}
