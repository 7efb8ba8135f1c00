/*
 * Wraps the JDK AES cipher in CBC mode with PKCS5 padding, in stream and byte-array forms. Each
 * entry point gets a fresh Cipher from getAesAlgorithm and initialises it itself, so calls share
 * no cipher state. The stream methods return CipherInputStreams that only encrypt or decrypt as
 * they are read. The byte-array methods drain such a stream or call doFinal. Checked JCA
 * exceptions become InternalEncryptionError, except a padding failure in the byte-array
 * aesDecrypt, which becomes WrongPasswordException.
 */
package ch.jaldania.client.services.encryption.strategy.helper;

import ch.jaldania.client.services.encryption.strategy.DecryptionStrategy;
import ch.jaldania.client.services.encryption.strategy.EncryptionStrategy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class AesHelper {

    private AesHelper() { }

    public static final int AES_MAX_KEY_LENGTH = 256;

    /**
     * Cipher objects hold per-operation state, so each call gets its own instance rather than
     * sharing one.
     */
    private static Cipher getAesAlgorithm() throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(ENCRYPTION_ALGORITHM);
    }

    private static final String ENCRYPTION_ALGORITHM = "AES/CBC/PKCS5Padding";
    /**
     * Sixteen bytes, the AES block size that CBC needs for its IV; aesDecryptWithIvPrefix uses it
     * to split a leading IV off the input.
     */
    public static final int IV_LENGTH = 128 / Byte.SIZE;

    public static EncryptionStrategy.EncryptedDataStream aesEncrypt(
            InputStream unencryptedData,
            SecretKey secretKey) {
        try {
            var aesAlgorithm = AesHelper.getAesAlgorithm();
            // No IV is passed, so the provider generates a random one during init; the next line
            // reads it back so the caller can store it with the ciphertext.
            aesAlgorithm.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] iv = aesAlgorithm.getParameters().getParameterSpec(IvParameterSpec.class).getIV();

            // Nothing is encrypted yet; the returned stream pulls and encrypts input as it is
            // read, and the caller must close it.
            return new EncryptionStrategy.EncryptedDataStream(iv, new CipherInputStream(unencryptedData, aesAlgorithm));
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                 InvalidParameterSpecException e) {
            throw new EncryptionStrategy.InternalEncryptionError(e);
        }

    }

    public static EncryptionStrategy.EncryptedDataStream aesEncryptWithGivenIv(
            byte[] iv,
            InputStream unencryptedData,
            SecretKey secretKey) {
        try {
            var aesAlgorithm = AesHelper.getAesAlgorithm();
            aesAlgorithm.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));

            return new EncryptionStrategy.EncryptedDataStream(iv, new CipherInputStream(unencryptedData, aesAlgorithm));
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                 InvalidAlgorithmParameterException e) {
            throw new EncryptionStrategy.InternalEncryptionError(e);
        }
    }

    /**
     * Returns only the ciphertext, not the IV. PKCS5 padding always adds 1 to 16 bytes, so 20
     * input bytes give 32 output bytes, and 16 input bytes also give 32.
     */
    public static byte[] aesEncryptWithGivenIv(
            byte[] iv,
            byte[] unencryptedData,
            SecretKey secretKey) {
        EncryptionStrategy.EncryptedDataStream encryptedDataStream = AesHelper.aesEncryptWithGivenIv(iv, new ByteArrayInputStream(unencryptedData), secretKey);
        try (InputStream encryptedDataInputStream = encryptedDataStream.encryptedData()) {
            return encryptedDataInputStream.readAllBytes();
        } catch (IOException e) {
            throw new EncryptionStrategy.InternalEncryptionError(e);
        }
    }


    public static EncryptionStrategy.EncryptedData aesEncrypt(
            byte[] unencryptedData,
            SecretKey secretKey) {

        EncryptionStrategy.EncryptedDataStream encryptedDataStream = AesHelper.aesEncrypt(new ByteArrayInputStream(unencryptedData), secretKey);
        try (InputStream encryptedDataInputStream = encryptedDataStream.encryptedData()) {
            return new EncryptionStrategy.EncryptedData(encryptedDataStream.iv(), encryptedDataInputStream.readAllBytes());
        } catch (IOException e) {
            throw new EncryptionStrategy.InternalEncryptionError(e);
        }
    }


    public static CipherInputStream aesDecrypt(byte[] iv, InputStream encryptedDataStream, SecretKey secretKey) {
        try {
            Cipher aesAlgorithm = AesHelper.getAesAlgorithm();
            aesAlgorithm.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            return new CipherInputStream(encryptedDataStream, aesAlgorithm);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                 InvalidAlgorithmParameterException e) {
            throw new EncryptionStrategy.InternalEncryptionError(e);
        }
    }

    /**
     * Decrypts in one doFinal call. A wrong key usually shows up as invalid padding and is
     * reported as WrongPasswordException. Ciphertext whose length is not a multiple of 16 raises
     * IllegalBlockSizeException, which is treated as an internal error.
     */
    public static byte[] aesDecrypt(byte[] iv, byte[] encryptedData, SecretKey secretKey) throws DecryptionStrategy.WrongPasswordException {
        try {
            Cipher aesAlgorithm = AesHelper.getAesAlgorithm();
            aesAlgorithm.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            return aesAlgorithm.doFinal(encryptedData);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException e) {
            throw new EncryptionStrategy.InternalEncryptionError(e);
        } catch (BadPaddingException e) {
            throw new DecryptionStrategy.WrongPasswordException(e);
        }
    }

    public static byte[] aesDecryptWithIvPrefix(
            byte[] encryptedDataWithInitializationVector,
            SecretKey secretKey
    ) {
        try {
            ByteArrayInputStream encryptedDataStream = new ByteArrayInputStream(encryptedDataWithInitializationVector);
            // Expects the IV as the first 16 bytes and leaves the stream at the ciphertext;
            // shorter input gives a short IV, which cipher init rejects as an internal error.
            byte[] iv = encryptedDataStream.readNBytes(IV_LENGTH);
            // Any failure that surfaces while reading arrives as an IOException and is reported as
            // an internal error, never as a wrong password.
            return AesHelper.aesDecrypt(iv, encryptedDataStream, secretKey).readAllBytes();
        } catch (IOException e) {
            throw new EncryptionStrategy.InternalEncryptionError(e);
        }
    }



}
