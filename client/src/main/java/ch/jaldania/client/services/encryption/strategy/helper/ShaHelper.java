/*
 * Computes SHA-256 over text, byte arrays and streams. Text is turned into UTF-8 bytes and handed
 * to the byte-array overload, which leaves the work to BackupDataFactory.calculateHash. Streams
 * are hashed in blocks with a digest made for that call only.
 */
package ch.jaldania.client.services.encryption.strategy.helper;

import ch.jaldania.client.services.backup.transmission.BackupDataFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Plain SHA-256, 32 bytes. A new digest is made per call, so the methods can be used from several
 * threads.
 */
public class ShaHelper {

    /**
     * Private constructor: only the static methods are meant to be used.
     */
    private ShaHelper() { }

    /**
     * Hashes the UTF-8 bytes of the text.
     */
    public static byte[] sha256(final String text) {
        return sha256(text.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] sha256(final byte[] data) {
        return BackupDataFactory.calculateHash(data);
    }

    /**
     * Reads the stream to its end but does not close it.
     */
    public static byte[] sha256(final InputStream inputStream) throws IOException {
        MessageDigest digest = newSha256Digest();
        // The 8192-byte buffer keeps memory use fixed whatever the length of the stream.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            // Only the first read bytes of the buffer are fed in, because the last block is
            // usually shorter than the buffer.
            digest.update(buffer, 0, read);
        }
        return digest.digest();
    }

    private static MessageDigest newSha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-256
            throw new IllegalStateException(e);
        }
    }
}
