/*
 * Encrypting strategy that derives keys with PBKDF2-HMAC-SHA512 at 131072 iterations, deflates
 * plaintext before AES and inflates it after decryption. For stream input the IV is derived from
 * the content rather than supplied. A SHA-256 of the plaintext is encrypted under the key with a
 * zero IV, hashed again and cut to the IV length, so the same plaintext and key always give the
 * same IV and ciphertext. The byte array encrypt instead takes whatever IV AesHelper.aesEncrypt
 * picks. Only the shared INSTANCE exists, as the constructor is private.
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

public class AesCbcPkcs5PaddingPbkdf2WithHmacSha512x131072SivSha256Deflate implements EncryptionStrategy {
    public static final AesCbcPkcs5PaddingPbkdf2WithHmacSha512x131072SivSha256Deflate INSTANCE = new AesCbcPkcs5PaddingPbkdf2WithHmacSha512x131072SivSha256Deflate();

    /**
     * Returned by getId; must differ from the 'a', 'b', 'f' and 'g' used by the other strategies.
     */
    static final byte ID = (byte)'e';

    private AesCbcPkcs5PaddingPbkdf2WithHmacSha512x131072SivSha256Deflate() {}

    @Override
    public SecretKey createKey(char[] password, byte[] salt) {
        try {
            final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
            final KeySpec spec = new PBEKeySpec(password, salt, 131072, AesHelper.AES_MAX_KEY_LENGTH);
            final SecretKey secretKey = factory.generateSecret(spec);
            return new SecretKeySpec(secretKey.getEncoded(), "AES");
        } catch (final NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public EncryptedDataStream encrypt(IoSupplier<InputStream> data, SecretKey secret) throws IOException {
        // The supplier is called twice, to hash and then to encrypt, so each call must yield a
        // fresh stream with the same bytes; only the first stream is closed here.
        byte[] hash;
        //noinspection resource
        try (InputStream inputStream = data.get()) {
            hash = ShaHelper.sha256(inputStream);
        }
        final byte[] encryptedHash = AesHelper.aesEncryptWithGivenIv(new byte[AesHelper.IV_LENGTH], hash, secret);
        byte[] hashOfEncryptedHash = ShaHelper.sha256(encryptedHash);
        // Example: with a 16-byte IV length, bytes 0 to 15 of the 32-byte second digest become the
        // IV.
        final byte[] iv = Arrays.copyOfRange(hashOfEncryptedHash, 0, AesHelper.IV_LENGTH);

        return AesHelper.aesEncryptWithGivenIv(iv, CompressionHelper.deflate(data.get()), secret);
    }

    @Override
    public EncryptedData encrypt(byte[] data, SecretKey secret) {
        return AesHelper.aesEncrypt(CompressionHelper.deflate(data), secret);
    }

    @Override
    public EncryptedDataStream encryptWithGivenIv(byte[] iv, InputStream data, SecretKey secret) {
        return AesHelper.aesEncryptWithGivenIv(iv, CompressionHelper.deflate(data), secret);
    }

    @Override
    public InputStream decrypt(byte[] iv, InputStream encryptedData, SecretKey secret) {
        return CompressionHelper.inflate(AesHelper.aesDecrypt(iv, encryptedData, secret));
    }

    @Override
    public byte[] decrypt(byte[] iv, byte[] encryptedData, SecretKey secret) throws DecryptionStrategy.WrongPasswordException {
        try {
            // No check precedes inflating, so an inflate IOException is this overload's only route
            // to WrongPasswordException.
            return CompressionHelper.inflate(AesHelper.aesDecrypt(iv, encryptedData, secret));
        } catch (IOException e) {
            throw new DecryptionStrategy.WrongPasswordException(e);
        }
    }

    @Override
    public byte[] decrypt(byte[] encryptedData, SecretKey secret) {
        try {
            // The same inflate failure here becomes an unchecked IllegalStateException instead of
            // WrongPasswordException.
            return CompressionHelper.inflate(AesHelper.aesDecryptWithIvPrefix(encryptedData, secret));
        } catch (IOException e) {
            throw new IllegalStateException("ByteArray should not throw IOException", e);
        }
    }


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
