/*
 * Signs and verifies data with elliptic-curve keys and SHA3-512 under signing id 's'. Key pairs
 * are generated at 384 bits from a strong SecureRandom, or rebuilt from X.509 and PKCS#8 bytes.
 * Its static verifySignature is the shared check that SHA3_512withDSA also calls with its own
 * algorithm and logger.
 */
package ch.jaldania.client.services.encryption.strategy;

import java.lang.invoke.MethodHandles;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SHA3_512withECDSA implements SigningStrategy {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    static final byte ID = (byte) 's';
    private static final String SIGNING_ALGORITHM = "SHA3-512withECDSA";
    static final String SIGNING_KEY_ALGORITHM = "EC";
    /**
     * For "EC", passing a bit size to initialize lets the provider pick a named curve of that
     * size.
     */
    static final int SIGNING_KEY_BITS = 384;

    @Override
    public KeyPair generateRandomPublicPrivateKeyPair() {
        try {
            final SecureRandom secureRandom = SecureRandom.getInstanceStrong();
            final KeyPairGenerator keyGen = KeyPairGenerator.getInstance(SIGNING_KEY_ALGORITHM);
            keyGen.initialize(SIGNING_KEY_BITS, secureRandom);
            return keyGen.generateKeyPair();
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException("Can not instantiate signing algorithm", e);
        }
    }

    @Override
    public byte getId() {
        return ID;
    }

    @Override
    public byte[] sign(final byte[] data, final PrivateKey privateKey) {
        try {
            final Signature signing = Signature.getInstance(SIGNING_ALGORITHM);
            signing.initSign(privateKey);
            signing.update(data);
            return signing.sign();
        } catch (final NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new InternalSigningError(e);
        }
    }

    @Override
    public boolean verify(final byte[] data, final byte[] signature, final PublicKey publicKey) {
        return verifySignature(SIGNING_ALGORITHM, logger, data, signature, publicKey);
    }

    /**
     * Package-private helper used by both signing classes. A missing algorithm or an unsuitable
     * key throws, since verification cannot run at all. A SignatureException, such as from a
     * malformed signature, is logged as a warning and reported as false. A well-formed signature
     * that does not match returns false from verify with no log entry.
     */
    static boolean verifySignature(final String signingAlgorithm, final Logger logger, final byte[] data, final byte[] signature, final PublicKey publicKey) {
        try {
            final Signature verification = Signature.getInstance(signingAlgorithm);
            verification.initVerify(publicKey);
            verification.update(data);
            return verification.verify(signature);
        } catch (final NoSuchAlgorithmException | InvalidKeyException e) {
            throw new InternalSigningError(e);
        } catch (final SignatureException e) {
            logger.warn("Signature was invalid", e);
            return false;
        }
    }

    @Override
    public String getKeyAlgorithmName() {
        return SIGNING_KEY_ALGORITHM;
    }

    /**
     * Bytes must be the X.509 encoding from PublicKey.getEncoded; undecodable input is treated as
     * a caller error, an unavailable algorithm as an environment error.
     */
    @Override
    public PublicKey buildPublicKey(final byte[] rawPublicKey) {
        try {
            return KeyFactory.getInstance(SIGNING_KEY_ALGORITHM).generatePublic(new X509EncodedKeySpec(rawPublicKey));
        } catch (final InvalidKeySpecException e) {
            throw new IllegalArgumentException("Could not build public key", e);
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException("Can not instantiate signing algorithm", e);
        }
    }

    /**
     * Same error mapping, for PKCS#8 private key bytes.
     */
    @Override
    public PrivateKey buildPrivateKey(final byte[] rawPrivateKey) {
        try {
            return KeyFactory.getInstance(SIGNING_KEY_ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(rawPrivateKey));
        } catch (final InvalidKeySpecException e) {
            throw new IllegalArgumentException("Could not build private key", e);
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException("Can not instantiate signing algorithm", e);
        }
    }

    /**
     * Thrown from verifySignature for both signing classes; being private, outside code sees it
     * only as RuntimeException.
     */
    private static class InternalSigningError extends RuntimeException {
        public InternalSigningError(final Throwable cause) {
            super(cause);
        }
    }
}
