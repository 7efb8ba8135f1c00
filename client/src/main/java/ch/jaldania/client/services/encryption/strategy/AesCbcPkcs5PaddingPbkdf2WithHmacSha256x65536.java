/*
 * Decrypt-only strategy. createKey stretches a password and salt into an AES key with
 * PBKDF2-HMAC-SHA256, and every decrypt overload hands that key straight to AesHelper, with no
 * decompression and no tag check. Because it implements only DecryptionStrategy, it has no way to
 * encrypt.
 */
package ch.jaldania.client.services.encryption.strategy;

import ch.jaldania.client.services.encryption.strategy.helper.AesHelper;
import ch.jaldania.client.services.encryption.strategy.helper.ShaHelper;

import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCbcPkcs5PaddingPbkdf2WithHmacSha256x65536 implements DecryptionStrategy {
    /**
     * Returned by getId; it must stay distinct from the 'b', 'e', 'f' and 'g' of the other
     * strategies.
     */
    static final byte ID = (byte)'a';

    @Override
    public SecretKey createKey(char[] password, byte[] salt) {
        try {
            final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            // The salt, the 65536 iterations and AesHelper's key length in bits must all match the
            // values used at encryption, or the derived key differs.
            final KeySpec spec = new PBEKeySpec(password, salt, 65536, AesHelper.AES_MAX_KEY_LENGTH);
            final SecretKey secretKey = factory.generateSecret(spec);
            // Re-wrapped under the name AES so the raw PBKDF2 bytes serve as an AES key; lookup or
            // key-spec failures are rethrown unchecked.
            return new SecretKeySpec(secretKey.getEncoded(), "AES");
        } catch (final NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public InputStream decrypt(byte[] iv, InputStream encryptedData, SecretKey secret) {
        return AesHelper.aesDecrypt(iv, encryptedData, secret);
    }

    @Override
    public byte[] decrypt(byte[] iv, byte[] encryptedData, SecretKey secret) throws WrongPasswordException {
        return AesHelper.aesDecrypt(iv, encryptedData, secret);
    }

    @Override
    public byte[] decrypt(byte[] encryptedData, SecretKey secret) {
        return AesHelper.aesDecryptWithIvPrefix(encryptedData, secret);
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
