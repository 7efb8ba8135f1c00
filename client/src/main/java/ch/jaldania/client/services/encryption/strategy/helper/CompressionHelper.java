/*
 * Compresses and decompresses data with the zlib Deflater and Inflater, either lazily as streams
 * or eagerly on byte arrays that are run through the stream forms.
 */
package ch.jaldania.client.services.encryption.strategy.helper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterInputStream;
import java.util.zip.InflaterInputStream;

public class CompressionHelper {

    private CompressionHelper() { }

    public static InputStream deflate(InputStream inputStream) {
        // Compresses lazily while read; level 9 favours size over speed. The stream's close ends
        // the Deflater, which DeflaterInputStream does not do for one it is given.
        final Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        return new DeflaterInputStream(inputStream, deflater) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    deflater.end();
                }
            }
        };
    }

    /**
     * InflaterInputStream creates its own Inflater here and ends it on close.
     */
    public static InputStream inflate(InputStream inputStream) {
        return new InflaterInputStream(inputStream);
    }

    /**
     * Reads the whole compressed result into memory; reading a ByteArrayInputStream cannot fail,
     * so an IOException is rethrown unchecked.
     */
    public static byte[] deflate(byte[] bytes) {
        try (InputStream deflated = CompressionHelper.deflate(new ByteArrayInputStream(bytes))) {
            return deflated.readAllBytes();
        } catch (IOException ioException) {
            throw new IllegalStateException("ByteArrayInputStream or deflate should not throw IOException", ioException);
        }
    }

    /**
     * Corrupt or non-zlib input surfaces while reading as an IOException such as ZipException.
     */
    public static byte[] inflate(byte[] bytes) throws IOException {
        return CompressionHelper.inflate(new ByteArrayInputStream(bytes)).readAllBytes();
    }

}
