/*
 * Decrypts data stored under strategy id 'c'. createKey derives an AES key from a password and
 * salt with PBKDF2 over HMAC-SHA512 at 65536 iterations. Each decrypt overload then runs AesHelper
 * decryption followed by CompressionHelper.inflate. Callers derive the key once and pass it to
 * every decrypt call for data written with the same password and salt.
 */
package ch.jaldania.client.services.encryption.strategy;

import ch.jaldania.client.services.encryption.strategy.helper.AesHelper;
import ch.jaldania.client.services.encryption.strategy.helper.CompressionHelper;
import ch.jaldania.client.services.encryption.strategy.helper.ShaHelper;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCbcPkcs5PaddingPbkdf2WithHmacSha512x65536Deflate implements DecryptionStrategy {
    static final byte ID = (byte) 'c';

    @Override
    public SecretKey createKey(char[] password, byte[] salt) {
        try {
            final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
            // The key length in bits comes from AesHelper.AES_MAX_KEY_LENGTH; changing it, the
            // salt or the iteration count derives a different key and old data no longer decrypts.
            final KeySpec spec = new PBEKeySpec(password, salt, 65536, AesHelper.AES_MAX_KEY_LENGTH);
            final SecretKey secretKey = secretKeyFactory.generateSecret(spec);
            // Re-wrapping the raw derived bytes labels the key with the "AES" algorithm name
            // instead of the PBKDF2 one.
            return new SecretKeySpec(secretKey.getEncoded(), "AES");
        } catch (final NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public InputStream decrypt(final byte[] iv, final InputStream encryptedData, final SecretKey secret) {
        return CompressionHelper.inflate(AesHelper.aesDecrypt(iv, encryptedData, secret));
    }

    @Override
    public byte[] decrypt(final byte[] iv, final byte[] encryptedData, final SecretKey secret) throws WrongPasswordException {
        try {
            // Any IOException from decryption or inflation is reported as a wrong password, so
            // callers get one checked signal for unreadable data.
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
