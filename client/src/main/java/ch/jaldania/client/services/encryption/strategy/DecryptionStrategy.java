/*
 * Declares what every stored-data format must support for reading. It also maps the one-byte id
 * written with the data back to the strategy that can read it.
 */
package ch.jaldania.client.services.encryption.strategy;

import java.io.InputStream;

import javax.crypto.SecretKey;

public interface DecryptionStrategy {

    SecretKey createKey(final char[] password, final byte[] salt);

    InputStream decrypt(final byte[] iv, final InputStream encryptedData, final SecretKey secret);

    byte[] decrypt(final byte[] iv, final byte[] encryptedData, final SecretKey secret) throws WrongPasswordException;

    byte[] decrypt(final byte[] encryptedData, final SecretKey secret);

    byte[] createHash(final String mail);

    byte getId();

    int getInitializationVectorLength();

    /**
     * The id is compared as a byte, so the characters 'a' to 'g' each select a strategy. Some
     * cases build a new object per call; others return a shared INSTANCE. An unknown id prints as
     * a number in the message, e.g. 'z' appears as 122.
     */
    static DecryptionStrategy getById(final byte id) {
        return switch (id) {
            case (byte) 'a' -> new AesCbcPkcs5PaddingPbkdf2WithHmacSha256x65536();
            case (byte) 'b' -> new AesCbcPkcs5PaddingPbkdf2WithHmacSha512x65536();
            case (byte) 'c' -> new AesCbcPkcs5PaddingPbkdf2WithHmacSha512x65536Deflate();
            case (byte) 'd' -> AesCbcPkcs5PaddingPbkdf2WithHmacSha512x65536SivSha256Deflate.INSTANCE;
            case (byte) 'e' -> AesCbcPkcs5PaddingPbkdf2WithHmacSha512x131072SivSha256Deflate.INSTANCE;
            case (byte) 'f' -> AesCbcPkcs5PaddingPbkdf2WithHmacSha512x131072SivSha256DeflateEncryptThenMac.INSTANCE;
            case (byte) 'g' -> AesCbcPkcs5PaddingPbkdf2WithHmacSha512x200000SivSha256DeflateEncryptThenMac.INSTANCE;
            default -> throw new IllegalArgumentException("No encryption strategy implemented with id " + id);
        };
    }

    /**
     * Checked, so callers of the byte-array decrypt must handle a failed decryption explicitly.
     */
    class WrongPasswordException extends Exception {
        public WrongPasswordException(final Throwable cause) {
            super(cause);
        }
    }

}
