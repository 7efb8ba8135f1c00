/*
 * Declares key generation, signing, verification and key rebuilding for a signature scheme. It
 * picks an implementation by default, by stored id or by key algorithm.
 */
package ch.jaldania.client.services.encryption.strategy;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

public interface SigningStrategy {

    KeyPair generateRandomPublicPrivateKeyPair();

    byte getId();

    byte[] sign(final byte[] data, final PrivateKey privateKey);

    boolean verify(final byte[] data, final byte[] signature, final PublicKey publicKey);

    String getKeyAlgorithmName();

    PublicKey buildPublicKey(final byte[] rawPublicKey);

    PrivateKey buildPrivateKey(final byte[] rawPrivateKey);

    /**
     * New signatures use DSA; each lookup returns a fresh object, which costs little since the
     * implementations hold only static fields.
     */
    static SigningStrategy getBest() {
        return new SHA3_512withDSA();
    }

    /**
     * 's' selects ECDSA and 't' DSA, matching each class's ID field; any other byte throws.
     */
    static SigningStrategy getById(final byte id) {
        if (id == SHA3_512withECDSA.ID) {
            return new SHA3_512withECDSA();
        } else if (id == SHA3_512withDSA.ID) {
            return new SHA3_512withDSA();
        } else {
            throw new IllegalArgumentException("No signing strategy implemented with id " + id);
        }
    }

    /**
     * Matches key.getAlgorithm() against "EC" or "DSA", so a key from either class's generator
     * maps back to its own strategy.
     */
    static SigningStrategy getBestWith(final PrivateKey key) {
        final String keyAlgorithm = key.getAlgorithm();
        if (SHA3_512withECDSA.SIGNING_KEY_ALGORITHM.equals(keyAlgorithm)) {
            return new SHA3_512withECDSA();
        } else if (SHA3_512withDSA.SIGNING_KEY_ALGORITHM.equals(keyAlgorithm)) {
            return new SHA3_512withDSA();
        } else {
            throw new IllegalArgumentException("No signing strategy implemented for key algorithm " + keyAlgorithm);
        }
    }
}
