/*
 * Derives a fixed-length hexadecimal hash from a password and a salt the caller supplies. The same
 * password and salt always give the same 64 characters, which is what lets a later login match the
 * hash sent at sign-up. Changing the algorithm, iteration count, key length or hex case would
 * change every hash.
 */
package ch.jaldania.common.services;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HexFormat;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Turns a password into the hash that is sent to the central server in its place. The hash must
 * stay the same across versions and computers, or existing accounts can no longer log in.
 */
public class PasswordService {

    private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int ITERATIONS = 65536;
    private static final int KEY_LENGTH_BITS = 256;

    /**
     * PBKDF2 with HMAC-SHA256, 65536 iterations and 256 bits, as lowercase hexadecimal characters.
     */
    public char[] createHashWithConstantSalt(final char[] password, final byte[] salt) {
        // PBEKeySpec holds its own copy of the password, so clearing it in finally wipes only that
        // copy and leaves the caller's array as it is.
        var keySpec = new PBEKeySpec(password, salt, ITERATIONS, KEY_LENGTH_BITS);
        try {
            byte[] hash = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(keySpec).getEncoded();
            // The 256-bit key is 32 bytes, which become 64 lowercase hex characters.
            return HexFormat.of().formatHex(hash).toCharArray();
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new IllegalStateException("Could not hash password with " + ALGORITHM, e);
        } finally {
            keySpec.clearPassword();
        }
    }
}
