/*
 * Splits backup data into encrypted pieces ready to send: whole entities become one encrypted
 * Metadata record, and file contents become a lazy stream of hashed Datablocks. createDatablock
 * encrypts the input once and wraps the ciphertext in a PushbackInputStream. The stream's iterator
 * uses that same stream for both hasNext, which peeks one byte, and next, which reads one block,
 * so blocks come out strictly in ciphertext order. The encryption strategy and IV are returned
 * next to the stream, so a caller can record them with the block hashes.
 */
package ch.jaldania.client.services.backup.transmission;

import ch.jaldania.client.services.db.MetadataMapper;
import ch.jaldania.client.services.encryption.EncryptionService;
import ch.jaldania.client.services.encryption.strategy.EncryptionStrategy;
import ch.jaldania.client.services.entities.backup.AbstractBackupEntity;
import ch.jaldania.client.services.helpers.IoSupplier;
import ch.jaldania.common.clients.db.entities.Datablock;
import ch.jaldania.common.clients.db.entities.Metadata;

import jakarta.enterprise.context.Dependent;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.h2.util.IOUtils;

@Dependent
public class BackupDataFactory {
    /**
     * One mapper per factory instance, used only by createMetadata.
     */
    private final MetadataMapper metadataMapper = new MetadataMapper();

    /**
     * Encrypts the entity's whole data in memory in one call, then lets the mapper build a
     * Metadata keyed by the entity's id from the ciphertext.
     */
    public Metadata createMetadata(final AbstractBackupEntity entity, final EncryptionService encryptionService) {
        final var encryptedData = encryptionService.encrypt(entity.getData());
        return metadataMapper.fromEncryptedBytes(entity.getId(), encryptedData);
    }

    /**
     * Encrypts the supplied stream and returns its blocks as a lazy stream, so data is only read
     * as the stream is consumed. Every block is blockSize bytes except possibly the last. If the
     * encrypted output is empty, the stream has no elements. Closing the block stream closes the
     * encrypted data, also when it was not read to the end.
     */
    public CreatedDatablocks createDatablock(
            final IoSupplier<InputStream> data, final EncryptionService encryptionService, final int blockSize)
            throws IOException {
        final var encryptedData = encryptionService.encrypt(data);
        // The default pushback buffer holds one byte, which is exactly what hasNext puts back.
        final var encryptedDataStream = new PushbackInputStream(encryptedData.encryptedData());
        return new CreatedDatablocks(
                encryptedData.encryptionStrategy(),
                encryptedData.iv(),
                createStream(() -> hasNext(encryptedDataStream), () -> getNext(encryptedDataStream, blockSize))
                        .onClose(() -> IOUtils.closeSilently(encryptedDataStream)));
    }

    /**
     * Peeks one byte and pushes it back, so calling hasNext twice without next sees the same byte
     * and does not skip data. At end of input it closes the stream itself, so a fully consumed
     * block stream is closed even if nobody closes the Stream. An IOException is wrapped unchecked
     * because Iterator.hasNext cannot throw a checked one.
     */
    private boolean hasNext(final PushbackInputStream encryptedDataStream) {
        try {
            final var read = encryptedDataStream.read();
            if (read < 0) {
                encryptedDataStream.close();
                return false;
            }
            encryptedDataStream.unread(read);
        } catch (IOException ioException) {
            IOUtils.closeSilently(encryptedDataStream);
            throw new FailedToReadEncryptedDataStream(ioException);
        }
        return true;
    }

    private Datablock getNext(final InputStream encryptedDataStream, final int blockSize) {
        try {
            // readNBytes keeps reading until blockSize bytes or end of input, so only the last
            // block can be shorter. blockSize must be positive: with 0 every block is empty, the
            // peeked byte is never consumed and the stream never ends.
            final var block = encryptedDataStream.readNBytes(blockSize);
            // The hash is taken over the encrypted bytes, not the plain file data.
            return new Datablock(calculateHash(block), block);
        } catch (IOException ioException) {
            IOUtils.closeSilently(encryptedDataStream);
            throw new FailedToReadEncryptedDataStream(ioException);
        }
    }

    /**
     * A new MessageDigest per call keeps calls on different threads from sharing digest state.
     * Every Java platform must support SHA-256, so the exception branch is not expected to run.
     */
    public static byte[] calculateHash(byte[] block) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(block);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Bundles the stream with the strategy and IV used to encrypt it, so the caller can store them
     * in the file's metadata.
     */
    public record CreatedDatablocks(
            EncryptionStrategy encryptionStrategy, byte[] initializationVector, Stream<Datablock> datablockStream) {
    }

    /**
     * The spliterator reports no size and is ORDERED and NONNULL; the stream is not parallel, so
     * blocks are pulled one at a time in order.
     */
    private static Stream<Datablock> createStream(
            final BooleanSupplier hasNextFunction, final Supplier<Datablock> getNextFunction) {
        // Create a sequential Stream from the Iterator (the underlying input stream is closed once exhausted)
        return StreamSupport.stream(
                Spliterators.spliteratorUnknownSize(
                        new Iterator<>() {
                            @Override
                            public boolean hasNext() {
                                return hasNextFunction.getAsBoolean();
                            }

                            @Override
                            public Datablock next() {
                                return getNextFunction.get();
                            }
                        },
                        Spliterator.ORDERED | Spliterator.NONNULL),
                false);
    }

    /**
     * Unchecked wrapper that lets an IOException leave Iterator and Stream callbacks.
     */
    private static class FailedToReadEncryptedDataStream extends RuntimeException {
        public FailedToReadEncryptedDataStream(final Throwable cause) {
            super(cause);
        }
    }
}
