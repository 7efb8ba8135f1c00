/*
 * Signs and verifies data with DSA keys and SHA3-512 under signing id 't'. Key pairs are generated
 * at 3072 bits from a strong SecureRandom, or rebuilt from X.509 public and PKCS#8 private
 * encodings. Verification is delegated to SHA3_512withECDSA.verifySignature with this class's
 * algorithm name and logger, so both signing strategies share one verify path.
 */
package ch.jaldania.client.services.encryption.strategy;

import java.lang.invoke.MethodHandles;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SHA3_512withDSA implements SigningStrategy {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    static final byte ID = (byte) 't';
    private static final String SIGNING_ALGORITHM = "SHA3-512withDSA";
    static final String SIGNING_KEY_ALGORITHM = "DSA";
    /**
     * Only newly generated keys use this size; keys rebuilt from bytes keep whatever size they
     * were encoded with.
     */
    static final int SIGNING_KEY_BITS = 3072;

    @Override
    public KeyPair generateRandomPublicPrivateKeyPair() {
        try {
            // getInstanceStrong throws NoSuchAlgorithmException when no strong source is
            // configured, which lands in the same catch as a missing DSA generator.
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
        } catch (final NoSuchAlgorithmException e) {
            // The message lists the Signature algorithms of the installed providers, minus names
            // matching the filter. For example, SHA256withRSA and SHA512withDSA are dropped (SHA
            // plus three digits). SHA3-512withECDSA stays, because "SHA3-" is not three digits and
            // 512 is not in the list.
            throw new InternalSigningError("Algorithm probably not supported, but would support algorithms like: "
                    + Arrays.stream(Security.getProviders())
                    .flatMap(provider -> provider.getServices().stream())
                    .filter(service -> "Signature".equals(service.getType()))
                    .map(Provider.Service::getAlgorithm)
                    .filter(algo -> !algo.matches(".*(NONE|MD\\d|SHA(1|\\d\\d\\d)|224|256|384).*"))
                    .collect(Collectors.joining(", ")), e);
        } catch (final InvalidKeyException e) {
            // Raised when the key does not suit DSA, e.g. an EC key; naming both algorithms shows
            // the mismatch.
            throw new InternalSigningError("PrivateKey algorithm (" + privateKey.getAlgorithm() + ") does not match expected signing algorithm (" + SIGNING_ALGORITHM + ")", e);
        } catch (final SignatureException e) {
            throw new InternalSigningError(e);
        }
    }

    /**
     * A malformed signature gives false with a warning under this class's logger; setup failures
     * throw the ECDSA class's own error type, not the one declared here.
     */
    @Override
    public boolean verify(final byte[] data, final byte[] signature, final PublicKey publicKey) {
        return SHA3_512withECDSA.verifySignature(SIGNING_ALGORITHM, logger, data, signature, publicKey);
    }

    @Override
    public String getKeyAlgorithmName() {
        return SIGNING_KEY_ALGORITHM;
    }

    /**
     * Expects the X.509 bytes that PublicKey.getEncoded gives; bad bytes become
     * IllegalArgumentException, an unavailable algorithm IllegalStateException.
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
     * Private to this class, so callers can catch it only as RuntimeException.
     */
    private static class InternalSigningError extends RuntimeException {
        public InternalSigningError(final Throwable cause) {
            super(cause);
        }

        public InternalSigningError(final String message, final Throwable cause) {
            super(message, cause);
        }
    }
}
