/*
 * Derives an AES key by PBKDF2-HMAC-SHA512, deflates and encrypts. For byte arrays it binds the IV
 * and ciphertext with an HMAC-SHA256 tag whose key deriveMacKey computes from the AES key.
 * Verification in verifyAndStripTag always runs before AES decryption and inflating, and
 * decrypt(byte[]) only splits a leading IV before taking that route. The streaming methods skip
 * the tag and derive a content-based IV from the supplier's data. One shared INSTANCE is exposed
 * behind a private constructor.
 */
package ch.jaldania.client.services.encryption.strategy;

import ch.jaldania.client.services.encryption.strategy.helper.AesHelper;
import ch.jaldania.client.services.encryption.strategy.helper.CompressionHelper;
import ch.jaldania.client.services.encryption.strategy.helper.ShaHelper;
import ch.jaldania.client.services.helpers.IoSupplier;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Same authenticated layout as
 * {@link AesCbcPkcs5PaddingPbkdf2WithHmacSha512x131072SivSha256DeflateEncryptThenMac}, but using
 * 200000 PBKDF2 iterations.
 */
public class AesCbcPkcs5PaddingPbkdf2WithHmacSha512x200000SivSha256DeflateEncryptThenMac implements EncryptionStrategy {
    public static final AesCbcPkcs5PaddingPbkdf2WithHmacSha512x200000SivSha256DeflateEncryptThenMac INSTANCE = new AesCbcPkcs5PaddingPbkdf2WithHmacSha512x200000SivSha256DeflateEncryptThenMac();

    /**
     * getId value; 'g' must not collide with the 'a', 'b', 'e' or 'f' of the other strategies.
     */
    static final byte ID = (byte)'g';

    private static final String MAC_ALGORITHM = "HmacSHA256";
    /**
     * Tied to the 32-byte HmacSHA256 output; both the length check and the tag split depend on it.
     */
    private static final int MAC_LENGTH = 32;
    /**
     * Altering this label would change every derived MAC key and stop earlier tags from verifying.
     */
    private static final byte[] MAC_KEY_DERIVATION_INFO = "jaldania-encrypt-then-mac-v1".getBytes(StandardCharsets.UTF_8);

    private AesCbcPkcs5PaddingPbkdf2WithHmacSha512x200000SivSha256DeflateEncryptThenMac() {}

    @Override
    public SecretKey createKey(char[] password, byte[] salt) {
        try {
            final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
            // The iteration count is part of the key derivation; data must be decrypted with the
            // same count used to encrypt it.
            final KeySpec spec = new PBEKeySpec(password, salt, 200000, AesHelper.AES_MAX_KEY_LENGTH);
            final SecretKey secretKey = factory.generateSecret(spec);
            return new SecretKeySpec(secretKey.getEncoded(), "AES");
        } catch (final NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public EncryptedDataStream encrypt(IoSupplier<InputStream> data, SecretKey secret) throws IOException {
        byte[] hash;
        //noinspection resource
        try (InputStream inputStream = data.get()) {
            // The supplier yields two streams, one hashed here and one encrypted below; both must
            // carry identical bytes, and only this first one is closed here.
            hash = ShaHelper.sha256(inputStream);
        }
        final byte[] encryptedHash = AesHelper.aesEncryptWithGivenIv(new byte[AesHelper.IV_LENGTH], hash, secret);
        byte[] hashOfEncryptedHash = ShaHelper.sha256(encryptedHash);
        // With a 16-byte IV length, the first 16 of the 32 digest bytes form the IV, so equal
        // content under one key repeats the IV.
        final byte[] iv = Arrays.copyOfRange(hashOfEncryptedHash, 0, AesHelper.IV_LENGTH);

        return AesHelper.aesEncryptWithGivenIv(iv, CompressionHelper.deflate(data.get()), secret);
    }

    @Override
    public EncryptedData encrypt(byte[] data, SecretKey secret) {
        EncryptedData encrypted = AesHelper.aesEncrypt(CompressionHelper.deflate(data), secret);
        byte[] tag = mac(secret, encrypted.iv(), encrypted.encryptedData());
        // The result holds the IV on its own and the ciphertext followed by the 32-byte tag; e.g.
        // 64 cipher bytes give 96.
        return new EncryptedData(encrypted.iv(), concat(encrypted.encryptedData(), tag));
    }

    @Override
    public EncryptedDataStream encryptWithGivenIv(byte[] iv, InputStream data, SecretKey secret) {
        // No tag is added, so this output is only readable via the stream decrypt overload.
        return AesHelper.aesEncryptWithGivenIv(iv, CompressionHelper.deflate(data), secret);
    }

    @Override
    public InputStream decrypt(byte[] iv, InputStream encryptedData, SecretKey secret) {
        return CompressionHelper.inflate(AesHelper.aesDecrypt(iv, encryptedData, secret));
    }

    @Override
    public byte[] decrypt(byte[] iv, byte[] encryptedData, SecretKey secret) throws DecryptionStrategy.WrongPasswordException {
        // This rejects before decrypting, so a bad tag never reaches AesHelper or the inflater.
        byte[] ciphertext = verifyAndStripTag(iv, encryptedData, secret);
        try {
            // A tag match does not rule out an inflate failure; its IOException is still reported
            // as WrongPasswordException.
            return CompressionHelper.inflate(AesHelper.aesDecrypt(iv, ciphertext, secret));
        } catch (IOException e) {
            throw new DecryptionStrategy.WrongPasswordException(e);
        }
    }

    @Override
    public byte[] decrypt(byte[] encryptedData, SecretKey secret) {
        final int ivLength = getInitializationVectorLength();
        // The first ivLength bytes are the IV and the rest is ciphertext plus tag; with a 16-byte
        // IV, 96 bytes split into 16 and 80.
        final byte[] iv = Arrays.copyOfRange(encryptedData, 0, ivLength);
        final byte[] rest = Arrays.copyOfRange(encryptedData, ivLength, encryptedData.length);
        try {
            return decrypt(iv, rest, secret);
        } catch (DecryptionStrategy.WrongPasswordException e) {
            throw new InternalEncryptionError(e);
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

    private byte[] verifyAndStripTag(byte[] iv, byte[] encryptedData, SecretKey secret) throws DecryptionStrategy.WrongPasswordException {
        // Input under 32 bytes cannot hold a tag; exactly 32 bytes leaves an empty ciphertext.
        if (encryptedData.length < MAC_LENGTH) {
            throw new DecryptionStrategy.WrongPasswordException(new GeneralSecurityException("Authenticated ciphertext is too short to contain a MAC"));
        }
        int ciphertextLength = encryptedData.length - MAC_LENGTH;
        byte[] ciphertext = Arrays.copyOfRange(encryptedData, 0, ciphertextLength);
        byte[] presentedTag = Arrays.copyOfRange(encryptedData, ciphertextLength, encryptedData.length);
        // isEqual also yields false for unequal lengths, but here both sides are always 32 bytes.
        if (!MessageDigest.isEqual(mac(secret, iv, ciphertext), presentedTag)) {
            throw new DecryptionStrategy.WrongPasswordException(new GeneralSecurityException("Message authentication code does not match; the data was modified or the key is wrong"));
        }
        return ciphertext;
    }

    private static byte[] mac(SecretKey secret, byte[] iv, byte[] ciphertext) {
        try {
            Mac mac = Mac.getInstance(MAC_ALGORITHM);
            // A fresh Mac is created per call, with no shared state; provider failures become
            // InternalEncryptionError.
            mac.init(new SecretKeySpec(deriveMacKey(secret), MAC_ALGORITHM));
            mac.update(iv);
            mac.update(ciphertext);
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new InternalEncryptionError(e);
        }
    }

    private static byte[] deriveMacKey(SecretKey secret) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(MAC_ALGORITHM);
        mac.init(new SecretKeySpec(secret.getEncoded(), MAC_ALGORITHM));
        // The derived 32-byte value, not the AES key itself, keys the tag.
        return mac.doFinal(MAC_KEY_DERIVATION_INFO);
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
