/*
 * Loads or drafts a user's ciphering data, keeps it in memory beside its password-encrypted form,
 * and builds the encryption and signing services from it. loadExisting looks for encrypted bytes
 * on local disk, then through the server fetcher, then from friends, caches what it finds locally,
 * decrypts it with a key derived from the password and mail, and parses the result.
 * saveWithPassword runs the other way: it serializes, encrypts, and writes the same bytes locally,
 * to the server and to each confirmed friend. The volatile encrypted form is set on load or save
 * and is what checkPassword decrypts.
 */
package ch.jaldania.client.services.encryption;

import ch.jaldania.client.services.encryption.strategy.DecryptionStrategy;
import ch.jaldania.client.services.encryption.strategy.EncryptionStrategy;
import ch.jaldania.client.services.encryption.strategy.SigningStrategy;
import ch.jaldania.client.services.encryption.strategy.helper.AesHelper;
import ch.jaldania.client.services.entities.signing.PublicKey;
import ch.jaldania.client.services.helpers.MaybeResult;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.models.user.User;
import ch.jaldania.common.models.user.UserInfo;
import ch.jaldania.common.services.JsonService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Creates and manages CipheringData, including encrypting it with the user's password, synchronizing it with the server
 * and with each of their friends.
 * Encrypted data is never put into {@link CipheringData}, but into {@link EncryptedCipheringData}.
 */
public class CipheringDataService {
	private final CipheringData cipheringData;
	/**
	 * Null after draftNew or a key-pair regeneration until the first save; checkPassword throws
	 * NullPointerException while it is null.
	 */
	private volatile @Nullable EncryptedCipheringData encryptedCipheringData;
	private final JsonService jsonService;
	private final JaldaNiaPaths jaldaNiaPaths;

	/**
	 * @param jaldaNiaPaths        where to store local ciphering data
	 * @param cipheringData          this instance acts upon
	 * @param encryptedCipheringData encrypted form of cipheringData, used for password checks; may be null and is
	 *                               dropped if a new signing key pair has to be generated
	 */
	@VisibleForTesting
	CipheringDataService(final JaldaNiaPaths jaldaNiaPaths,
	                     CipheringData cipheringData,
	                     @Nullable EncryptedCipheringData encryptedCipheringData
	) {
		this.jaldaNiaPaths = jaldaNiaPaths;
		this.jsonService = JsonService.get();

		// first-time handling: generate the signing keys, the old encrypted form no longer matches
		if (!cipheringData.isPublicPrivateKeyDefined()) {
			// Private key bytes are empty only when the data came from the deprecated no-argument
			// constructor defaults, e.g. older stored JSON. The existing encryption key is kept,
			// so data encrypted with it stays readable.
			final SigningStrategy signingStrategy = SigningStrategy.getBest();
			cipheringData = new CipheringData(cipheringData.getEncryptionKey(), signingStrategy,
					signingStrategy.generateRandomPublicPrivateKeyPair());
			// The stored encrypted form holds the keyless content, so keeping it would let it be
			// mistaken for the current data.
			encryptedCipheringData = null;
		}

		this.cipheringData = cipheringData;
		this.encryptedCipheringData = encryptedCipheringData;
	}

	/**
	 * Fresh AES key plus a fresh pair for the best signing strategy; nothing is persisted until
	 * saveWithPassword.
	 */
	public static CipheringDataService draftNew(final JaldaNiaPaths jaldaNiaPaths) {
		final SigningStrategy signingStrategy = SigningStrategy.getBest();
		return draftNew(jaldaNiaPaths,
				() -> new CipheringData(generateRandomKey(), signingStrategy, signingStrategy.generateRandomPublicPrivateKeyPair()));
	}

	public static CipheringDataService draftNew(final JaldaNiaPaths jaldaNiaPaths,
	                                            final Supplier<CipheringData> keySupplier
	) {
		// The supplied data still goes through the constructor, so a supplier returning data
		// without a private key gets a pair generated there.
		return new CipheringDataService(jaldaNiaPaths, keySupplier.get(), null);
	}

	private static SecretKey generateRandomKey() {
		try {
			KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
			// Key size comes from AesHelper.AES_MAX_KEY_LENGTH; a missing AES provider becomes an
			// unchecked IllegalStateException.
			keyGenerator.init(AesHelper.AES_MAX_KEY_LENGTH);
			return keyGenerator.generateKey();
		} catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException("Can not instantiate encryption algorithm", e);
		}
	}

	public static MaybeResult<CipheringDataService, AuthenticationFailedException> loadExisting(
			final JaldaNiaPaths jaldaNiaPaths,
			final JsonService jsonService,
			final char[] password,
			final String mail, // For the hash generation
			final Supplier<Optional<byte[]>> cipheringDataFromServerFetcher
	) {
		// Disk wins over the server: once a copy is on disk, the fetcher is not called again.
		Optional<byte[]> storedCypheringData = readFromLocalDisk(jaldaNiaPaths, mail);
		if (storedCypheringData.isEmpty()) {
			storedCypheringData = readFromJaldaNiaServer(cipheringDataFromServerFetcher);
			if (storedCypheringData.isEmpty()) {
				storedCypheringData = readFromFriendsComputer();
			}

			// Store for next time
			storedCypheringData.ifPresent(bytes -> storeToLocalDisk(jaldaNiaPaths, mail, bytes));
		}
		// NoCipheringDataAvailableException extends AuthenticationFailedException, so callers can
		// handle both outcomes with one catch.
		if (storedCypheringData.isEmpty()) {
			return MaybeResult.failed(new NoCipheringDataAvailableException());
		}
		// Malformed JSON throws NoSuchElementException from orElseThrow; only a wrong password
		// becomes a failed result.
		final EncryptedCipheringData encryptedCipheringData =
				jsonService.fromJson(storedCypheringData.get(), EncryptedCipheringData.class).orElseThrow();
		final byte[] decrypted;
		try {
			// The key depends on both the password and a hash of the mail, so the same password
			// under another mail yields a different key.
			decrypted = decrypt(encryptedCipheringData, password, mail);
		} catch (final DecryptionStrategy.WrongPasswordException e) {
			return MaybeResult.failed(new AuthenticationFailedException(e));
		}
		final CipheringData cipheringData = jsonService.fromJson(decrypted, CipheringData.class).orElseThrow();
		return MaybeResult.success(new CipheringDataService(jaldaNiaPaths, cipheringData, encryptedCipheringData));
	}

	@VisibleForTesting static byte[] decrypt(
			final EncryptedCipheringData encryptedCipheringData, final char[] password, final String mail
	) throws DecryptionStrategy.WrongPasswordException {
		// The strategy is picked by the stored id, not the current best, so data saved with an
		// older strategy can still be read.
		final DecryptionStrategy decryptionStrategy = DecryptionStrategy.getById(encryptedCipheringData.getEncryptionType());
		final byte[] hash = decryptionStrategy.createHash(mail);
		// The stored array is IV followed by ciphertext, split at the strategy's IV length.
		final EncryptionStrategy.EncryptedData encryptedData = encryptedDataFromByteArray(decryptionStrategy, encryptedCipheringData.getData());
		return decryptionStrategy.decrypt(encryptedData.iv(), encryptedData.encryptedData(), decryptionStrategy.createKey(password, hash));
	}

	@SuppressWarnings("CatchMayIgnoreException") private static Optional<byte[]> readFromLocalDisk(
			final JaldaNiaPaths jaldaNiaPaths, final String mail
	) {
		try {
			// Any IOException, a missing file included, yields empty so lookup falls through to
			// the server.
			return Optional.of(Files.readAllBytes(getLocalFile(jaldaNiaPaths, mail)));
		} catch (final IOException e) {
			return Optional.empty();
		}
	}

	private static Optional<byte[]> readFromJaldaNiaServer(final Supplier<Optional<byte[]>> cipheringDataFromServerFetcher) {
		return cipheringDataFromServerFetcher.get();
	}

	private static Optional<byte[]> readFromFriendsComputer() {
		// TODO implement receiving data from friend
		return Optional.empty();
	}

	public EncryptionService buildEncryptionService() {
		// Data is encrypted with the AES key from the ciphering data, not with the password; the
		// password only protects the ciphering data itself.
		return new EncryptionService(cipheringData.getEncryptionKey(), EncryptionStrategy.getBest());
	}

	public SigningService buildSigningService(
			final UserInfo loggedInUser, final Function<UserInfo, Optional<PublicKey>> publicKeysSupplier
	) {
		// getPrivateKey rebuilds the key object from bytes on each call.
		return new SigningService(cipheringData.getPrivateKey(), publicKeysSupplier, loggedInUser);
	}

	/**
	 * Encrypts the ciphering data with the given password and stores it locally, on the server and on the computers
	 * of all confirmed friends.
	 *
	 * @param confirmedFriendsFetcher      supplies the confirmed friends to store the data at
	 * @param friendsForceMessageSender    called for each confirmed friend
	 * @param cipheringDataToServerStoring stores the data on the server
	 */
	public void saveWithPassword(
			final String mail,
			final char[] newPassword,
			final Supplier<List<User>> confirmedFriendsFetcher,
			final CipheringDataToFriendStoring friendsForceMessageSender,
			final CipheringDataToServerStoring cipheringDataToServerStoring
	) {
		// Encryption runs once and the same bytes go to every destination; if the local write
		// throws, the server and friends are never contacted.
		final byte[] bytes = getEncryptedCypheringDataBytes(mail, newPassword);
		storeToLocalDisk(jaldaNiaPaths, mail, bytes);
		// Strategy id and raw public key travel unencrypted next to the blob, so recipients can
		// verify signatures without the password.
		cipheringDataToServerStoring.store(bytes, cipheringData.getSigningStrategyId(), cipheringData.getRawPublicKey());
		storeOnFriendsComputer(bytes, confirmedFriendsFetcher, friendsForceMessageSender);
	}

	@TestOnly public void saveWithPasswordLocallyOnly(
			final String mail, final char[] newPassword
	) {
		final byte[] bytes = getEncryptedCypheringDataBytes(mail, newPassword);
		storeToLocalDisk(jaldaNiaPaths, mail, bytes);
	}

	private byte[] getEncryptedCypheringDataBytes(final String mail, final char[] newPassword) {
		// The whole CipheringData, private key bytes included, is serialized before encryption.
		final byte[] actualBytes = jsonService.asBytes(cipheringData);

		final EncryptionStrategy encryptionStrategy = EncryptionStrategy.getBest();
		// The IV is prepended to the ciphertext, the layout encryptedDataFromByteArray expects.
		final byte[] encryptedData = encryptedDataToByteArray(encryptionStrategy.encrypt(actualBytes,
				encryptionStrategy.createKey(newPassword, encryptionStrategy.createHash(mail))
		));
		final EncryptedCipheringData newEncryptedCipheringData = new EncryptedCipheringData(encryptedData,
				encryptionStrategy.getId());
		// Updated before any write, so checkPassword checks the new password even if a later write
		// fails.
		this.encryptedCipheringData = newEncryptedCipheringData;
		return jsonService.asBytes(newEncryptedCipheringData);
	}

	private static byte[] encryptedDataToByteArray(final EncryptionStrategy.EncryptedData encryptedData) {
		final byte[] iv = encryptedData.iv();
		final byte[] data = encryptedData.encryptedData();
		// E.g. an IV of 12 bytes and 48 data bytes give a 60-byte array with the IV at 0..11 and
		// the data at 12..59.
		byte[] mergedArray = new byte[iv.length + data.length];
		System.arraycopy(iv, 0, mergedArray, 0, iv.length);
		System.arraycopy(data, 0, mergedArray, iv.length, data.length);
		return mergedArray;
	}

	private static EncryptionStrategy.EncryptedData encryptedDataFromByteArray(
			final DecryptionStrategy decryptionStrategy, final byte[] encryptedData
	) {
		// Inverse of encryptedDataToByteArray: for the 60-byte example with an IV length of 12,
		// bytes 0..11 become the IV and 12..59 the ciphertext.
		final int ivLength = decryptionStrategy.getInitializationVectorLength();
		final byte[] iv = Arrays.copyOfRange(encryptedData, 0, ivLength);
		final byte[] data = Arrays.copyOfRange(encryptedData, ivLength, encryptedData.length);
		return new EncryptionStrategy.EncryptedData(iv, data);
	}

	private static void storeToLocalDisk(
			final JaldaNiaPaths jaldaNiaPaths, final String mail, final byte[] cipheringData
	) {
		final Path file = getLocalFile(jaldaNiaPaths, mail);
		try {
			// Parent folders are created on demand; an existing file is overwritten, and any
			// failure surfaces as an unchecked RuntimeException.
			Files.createDirectories(file.getParent());
			Files.write(file, cipheringData);
		} catch (final IOException e) {
			throw new RuntimeException("Could not save ciphering data to " + file, e);
		}
	}

	private void storeOnFriendsComputer(
			final byte[] encryptedCipheringData,
			final Supplier<List<User>> confirmedFriendsFetcher,
			final CipheringDataToFriendStoring friendsForceMessageSender
	) {
		// One store call per friend; an exception from one call stops the remaining friends.
		confirmedFriendsFetcher.get()
				.forEach(friend -> friendsForceMessageSender.store(encryptedCipheringData,
						cipheringData.getSigningStrategyId(), cipheringData.getRawPublicKey(), friend.toUserInfo()));
	}

	public boolean checkPassword(final String mail, final char[] password) {
		try {
			// The password counts as correct when the stored encrypted form decrypts with it;
			// nothing is written.
			decrypt(Objects.requireNonNull(encryptedCipheringData), password, mail);
			return true;
		} catch (final DecryptionStrategy.WrongPasswordException e) {
			return false;
		}
	}

	@TestOnly CipheringData getCipheringData() {
		return cipheringData;
	}

	@VisibleForTesting static Path getLocalFile(final JaldaNiaPaths jaldaNiaPaths, final String mail) {
		// Linux guys, why do you allow so many strange characters in filenames?
		// Windows guys, why don't allow more characters? /s
		final String mailWithoutStrangeCharacters = mail.replaceAll("[<>:\"|?*/\\\\]", "_");
		return jaldaNiaPaths.getJaldaNiaFolder().resolve("ciphering-data-" + mailWithoutStrangeCharacters + ".bin");
	}

	@Override
	public String toString() {
		// CipheringData.toString prints only byte lengths, so no key material ends up in this
		// string.
		return "CipheringDataService{" + "jaldaNiaPaths=" + jaldaNiaPaths + ", " + "current=" + cipheringData + ", "
				+ "jsonService=" + jsonService + '}';
	}

	/**
	 * Called by saveWithPassword once per confirmed friend with the same encrypted bytes.
	 */
	@FunctionalInterface public interface CipheringDataToFriendStoring {
		void store(final byte[] encryptedCipheringData, final byte signingStrategyId, final
			byte[] publicKey, final UserInfo friend);
	}

	/**
	 * Called once per saveWithPassword, after the local write.
	 */
	@FunctionalInterface public interface CipheringDataToServerStoring {
		void store(final byte[] encryptedCipheringData, final byte signingStrategyId, final
			byte[] publicKey);
	}

	/**
	 * Wraps the WrongPasswordException thrown while decrypting in loadExisting.
	 */
	public static class AuthenticationFailedException extends Exception {
		public AuthenticationFailedException(final Throwable cause) {
			super(cause);
		}
		protected AuthenticationFailedException(String message) {
			super(message);
		}
	}
	/**
	 * Signals that neither disk, server nor friends supplied any ciphering data, as opposed to a
	 * wrong password.
	 */
	public static class NoCipheringDataAvailableException extends AuthenticationFailedException {
		public NoCipheringDataAvailableException() {
			super("no ciphering data available");
		}
	}
}
