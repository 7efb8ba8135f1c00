/*
 * Encrypts and decrypts data under strategy id 'd' through one shared instance. Keys come from
 * PBKDF2-HMAC-SHA512 at 65536 iterations. Data passes through CompressionHelper.deflate before AES
 * encryption and through inflate after decryption. The stream encrypt derives its IV from the
 * content, so equal input under the same key yields the same IV and ciphertext. The IV-taking
 * decrypt overloads need the IV returned with the encrypted data; the single-array overload hands
 * everything to AesHelper.aesDecryptWithIvPrefix.
 */
package ch.jaldania.client.services.encryption.strategy;

import ch.jaldania.client.services.encryption.strategy.helper.AesHelper;
import ch.jaldania.client.services.encryption.strategy.helper.CompressionHelper;
import ch.jaldania.client.services.encryption.strategy.helper.ShaHelper;
import ch.jaldania.client.services.helpers.IoSupplier;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCbcPkcs5PaddingPbkdf2WithHmacSha512x65536SivSha256Deflate implements EncryptionStrategy {
    public static final AesCbcPkcs5PaddingPbkdf2WithHmacSha512x65536SivSha256Deflate INSTANCE = new AesCbcPkcs5PaddingPbkdf2WithHmacSha512x65536SivSha256Deflate();
    static final byte ID = (byte) 'd';

    /**
     * The private constructor leaves INSTANCE as the only object; DecryptionStrategy.getById
     * returns it for id 'd'.
     */
    private AesCbcPkcs5PaddingPbkdf2WithHmacSha512x65536SivSha256Deflate() {
    }

    @Override
    public SecretKey createKey(final char[] password, final byte[] salt) {
        try {
            final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
            final KeySpec spec = new PBEKeySpec(password, salt, 65536, AesHelper.AES_MAX_KEY_LENGTH);
            final SecretKey secretKey = secretKeyFactory.generateSecret(spec);
            return new SecretKeySpec(secretKey.getEncoded(), "AES");
        } catch (final NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The supplier is called twice, once to hash and once to encrypt, so each call must open a
     * fresh stream over the same bytes or the IV will not fit the content. The IV is the first
     * IV_LENGTH bytes of SHA-256 over the AES-encrypted SHA-256 of the data. The inner step uses a
     * fixed zero-filled IV, which keeps the result repeatable.
     */
    @Override
    public EncryptedDataStream encrypt(final IoSupplier<InputStream> data, final SecretKey secret) throws IOException {
        final byte[] hash;
        try (final InputStream inputStream = data.get()) {
            hash = ShaHelper.sha256(inputStream);
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
        final byte[] encryptedHash = AesHelper.aesEncryptWithGivenIv(new byte[AesHelper.IV_LENGTH], hash, secret);
        final byte[] hashOfEncryptedHash = ShaHelper.sha256(encryptedHash);
        final byte[] iv = Arrays.copyOfRange(hashOfEncryptedHash, 0, AesHelper.IV_LENGTH);
        return AesHelper.aesEncryptWithGivenIv(iv, CompressionHelper.deflate(data.get()), secret);
    }

    /**
     * Unlike the stream overload, this one leaves the IV to AesHelper.aesEncrypt instead of
     * deriving it from the content.
     */
    @Override
    public EncryptedData encrypt(final byte[] data, final SecretKey secret) {
        return AesHelper.aesEncrypt(CompressionHelper.deflate(data), secret);
    }

    /**
     * The caller chooses the IV; the data is deflated before encryption, matching the inflate in
     * decrypt.
     */
    @Override
    public EncryptedDataStream encryptWithGivenIv(final byte[] iv, final InputStream data, final SecretKey secret) {
        return AesHelper.aesEncryptWithGivenIv(iv, CompressionHelper.deflate(data), secret);
    }

    @Override
    public InputStream decrypt(final byte[] iv, final InputStream encryptedData, final SecretKey secret) {
        return CompressionHelper.inflate(AesHelper.aesDecrypt(iv, encryptedData, secret));
    }

    @Override
    public byte[] decrypt(final byte[] iv, final byte[] encryptedData, final SecretKey secret) throws WrongPasswordException {
        try {
            return CompressionHelper.inflate(AesHelper.aesDecrypt(iv, encryptedData, secret));
        } catch (final IOException e) {
            throw new WrongPasswordException(e);
        }
    }

    @Override
    public byte[] decrypt(final byte[] encryptedData, final SecretKey secret) {
        try {
            return CompressionHelper.inflate(AesHelper.aesDecryptWithIvPrefix(encryptedData, secret));
        } catch (final IOException e) {
            // ByteArrayInputStream should not throw IOException
            throw new IllegalStateException("ByteArray should not throw IOException", e);
        }
    }

    /**
     * The hash covers only the mail string via SHA-256 and does not depend on key or salt, so
     * equal mail strings always give equal bytes.
     */
    @Override
    public byte[] createHash(final String mail) {
        return ShaHelper.sha256(mail);
    }

    @Override
    public byte getId() {
        return ID;
    }

    @Override
    public int getInitializationVectorLength() {
        return AesHelper.IV_LENGTH;
    }
}
