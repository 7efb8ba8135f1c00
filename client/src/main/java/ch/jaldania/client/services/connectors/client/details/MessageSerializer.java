/*
 * Turns messages into signed Kryo byte arrays and back. serialize writes the message, signs those
 * exact bytes through the SigningService, and then writes a SignedMessage that wraps the bytes and
 * the signature. deserialize accepts either an unsigned MessageAndSender or a SignedMessage, and
 * for the latter checks the signature and decodes the inner bytes. Kryo instances are never shared
 * between concurrent calls: each call borrows one from a pool and returns it afterwards. Every
 * pooled instance carries the same fixed class IDs plus any classes added for tests, so bytes
 * written by one instance can be read by any other.
 */
package ch.jaldania.client.services.connectors.client.details;

import ch.jaldania.architecture.ActualValueIsThreadSafe;
import ch.jaldania.client.services.encryption.SigningService;
import ch.jaldania.client.services.messages.AbstractMessage;
import ch.jaldania.client.services.messages.AddCipheringDataAndPublicKeyMessage;
import ch.jaldania.client.services.messages.AddCipheringDataAndPublicKeyResponseMessage;
import ch.jaldania.client.services.messages.AddDataMessage;
import ch.jaldania.client.services.messages.AddDataResponseMessage;
import ch.jaldania.client.services.messages.AddMetadataAndDataMessage;
import ch.jaldania.client.services.messages.AddMetadataAndDataResponseMessage;
import ch.jaldania.client.services.messages.AddMultipleMetadataMessage;
import ch.jaldania.client.services.messages.AddMultipleMetadataResponseMessage;
import ch.jaldania.client.services.messages.DeleteMetadataAndDataMessage;
import ch.jaldania.client.services.messages.DeleteMetadataAndDataResponseMessage;
import ch.jaldania.client.services.messages.GetAllMetadataMessage;
import ch.jaldania.client.services.messages.GetAllMetadataResponseMessage;
import ch.jaldania.client.services.messages.GetCipheringDataMessage;
import ch.jaldania.client.services.messages.GetCipheringDataResponseMessage;
import ch.jaldania.client.services.messages.GetDataMessage;
import ch.jaldania.client.services.messages.GetDataResponseMessage;
import ch.jaldania.client.services.messages.GetUsedBytesMessage;
import ch.jaldania.client.services.messages.GetUsedBytesResponseMessage;
import ch.jaldania.client.services.messages.ListDataMessage;
import ch.jaldania.client.services.messages.ListDataResponseMessage;
import ch.jaldania.client.services.messages.StoreResponse;
import ch.jaldania.client.services.messages.TestMessage;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.common.clients.db.entities.Datablock;
import ch.jaldania.common.clients.db.entities.EncryptedCipheringData;
import ch.jaldania.common.clients.db.entities.Metadata;
import ch.jaldania.common.models.user.User;
import ch.jaldania.common.models.user.UserInfo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.ByteBufferOutput;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.Pool;

import jakarta.enterprise.context.Dependent;

import java.io.ByteArrayOutputStream;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.VisibleForTesting;

public class MessageSerializer {
    @ActualValueIsThreadSafe
    private final Map<Class<? extends AbstractMessage>, Integer> additionallyRegisteredMessageClasses = new ConcurrentHashMap<>();

    @ActualValueIsThreadSafe
    private final Pool<Kryo> kryoPool = new Pool<>(true, false) {
        @Override
        protected Kryo create() {
            Kryo kryo = new Kryo();
            registerAllMessageClasses(kryo);
            // Runs after the fixed registrations, so each new instance knows both the built-in IDs
            // and the test-added ones.
            additionallyRegisteredMessageClasses.forEach(kryo::register);
            return kryo;
        }
    };

    private final SigningService signingService;

    public MessageSerializer(SigningService signingService) {
        this.signingService = signingService;
    }

    private void registerAllMessageClasses(Kryo kryo) {
        // With registration required, writing or reading a class that is not registered below
        // throws instead of falling back to writing the class name.
        kryo.setRegistrationRequired(true);

        // Non-message classes
        kryo.register(MessageAndSender.class, 11);
        kryo.register(byte[].class, 12);
        kryo.register(ArrayList.class, 17);
        kryo.register(HashMap.class, 18);
        // UUIDs use the nested serializer, which stores exactly two longs (16 bytes) per value.
        kryo.register(UUID.class, new UUIDSerializer(), 19);
        kryo.register(Optional.class, 20);
        kryo.register(ZonedDateTime.class, 21);
        kryo.register(SignedMessage.class, 22);

        // Shared data model
        kryo.register(UserInfo.class, 31);
        kryo.register(User.class, 32);
        kryo.register(Metadata.class, 33);
        kryo.register(Datablock.class, 34);
        kryo.register(EncryptedCipheringData.class, 35);
        kryo.register(SigningService.Signature.class, 36);

        // Common response models
        kryo.register(StoreResponse.Success.class, 50);
        kryo.register(StoreResponse.UnknownFailure.class, 51);
        kryo.register(StoreResponse.StorageLimitReached.class, 52);

        // Messages to clients
        kryo.register(AddDataResponseMessage.class, 50 + 4);
        // IDs are written as 50 plus an offset, e.g. 50 + 5 = 55. Each ID must be unique across
        // the whole method and must match what the receiving side registers, or objects are
        // decoded as the wrong class.
        kryo.register(AddMetadataAndDataResponseMessage.class, 50 + 5);
        kryo.register(DeleteMetadataAndDataResponseMessage.class, 50 + 7);

        // Further messages
        kryo.register(AddDataMessage.class, 50 + 14);
        kryo.register(AddMetadataAndDataMessage.class, 50 + 15);
        kryo.register(DeleteMetadataAndDataMessage.class, 50 + 17);
        kryo.register(GetDataMessage.class, 50 + 18);
        kryo.register(GetDataResponseMessage.class, 50 + 19);
        kryo.register(GetAllMetadataMessage.class, 50 + 20);
        kryo.register(GetAllMetadataResponseMessage.class, 50 + 21);
        kryo.register(ListDataMessage.class, 50 + 22);
        kryo.register(ListDataResponseMessage.class, 50 + 23);
        kryo.register(GetCipheringDataMessage.class, 50 + 26);
        kryo.register(GetCipheringDataResponseMessage.class, 50 + 27);
        kryo.register(AddMultipleMetadataResponseMessage.class, 50 + 28);
        kryo.register(AddMultipleMetadataMessage.class, 50 + 29);
        kryo.register(AddCipheringDataAndPublicKeyMessage.class, 50 + 30);
        kryo.register(AddCipheringDataAndPublicKeyResponseMessage.class, 50 + 31);
        kryo.register(GetUsedBytesMessage.class, 50 + 32);
        kryo.register(GetUsedBytesResponseMessage.class, 50 + 33);

        // Test
        kryo.register(TestMessage.class, 121);
    }

    @VisibleForTesting
    void registerMessageClass(Class<? extends AbstractMessage> clazz, int id) {
        // Called with an already used ID or class, this replaces the map entry for that class.
        additionallyRegisteredMessageClasses.put(clazz, id);
        // Drop pooled instances so that new ones are created with the additional registration
        kryoPool.clear();
    }

    /**
     * Signs the inner serialized bytes rather than the object, so the receiver can verify the same
     * byte array before decoding it. The result is the serialized SignedMessage, not the bare
     * message.
     */
    public byte[] serialize(AbstractMessage message) {
        byte[] serializedMessage = serializeWithKryo(message);

        var signature = signingService.sign(serializedMessage);
        return serializeWithKryo(new SignedMessage(serializedMessage, signature));
    }

    private byte[] serializeWithKryo(Object object) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Borrowed instance goes back to the pool in the finally block even if writing throws, so
        // failures do not drain the pool.
        Kryo kryo = kryoPool.obtain();
        try (ByteBufferOutput output = new ByteBufferOutput(outputStream)) {
            // Writes the registered class ID before the object, which lets deserializeBytes
            // rebuild the right type without being told what to expect.
            kryo.writeClassAndObject(output, object);
        } finally {
            kryoPool.free(kryo);
        }
        // Read only after try-with-resources has closed the output, which flushes its buffer into
        // the stream. Reading it inside the block could return incomplete bytes.
        return outputStream.toByteArray();
    }

    /**
     * The outer object decides the path. MessageAndSender yields its own sender and
     * hadValidSignature false. SignedMessage yields the signer taken from the signature and the
     * verification result. Any other decoded class fails the cast with ClassCastException.
     */
    public ReceivedMessageAndSender<?> deserialize(byte[] bytes) {
        var deserializedObject = deserializeBytes(bytes);
        if (deserializedObject instanceof MessageAndSender<?> messageAndSender) {
            return new ReceivedMessageAndSender<>(messageAndSender.message(), messageAndSender.sender(), false);
        } else {
            var signedMessage = (SignedMessage) deserializedObject;

            boolean isSignatureValid = signingService.verifySignature(signedMessage.message(), signedMessage.signature());
            // The message is deserialized even if the signature is invalid
            return new ReceivedMessageAndSender<>((AbstractMessage) deserializeBytes(signedMessage.message()), signedMessage.signature().friend(), isSignatureValid);
        }
    }

    /**
     * Any Kryo failure, such as an empty or truncated array, is rethrown as a RuntimeException
     * that includes the input length.
     */
    private Object deserializeBytes(byte[] bytes) {
        Input input = new Input(bytes);
        Kryo kryo = kryoPool.obtain();
        try {
            return kryo.readClassAndObject(input);
        } catch (RuntimeException e) {
            throw new RuntimeException("Failed to deserialize " + bytes.length + " bytes", e);
        } finally {
            kryoPool.free(kryo);
        }
    }

    @Override
    public String toString() {
        return "MessageSerializer{}";
    }

    /**
     * Most significant half first, then least significant. read must use the same order.
     */
    private static class UUIDSerializer extends Serializer<UUID> {
        @Override
        public void write(Kryo kryo, Output output, UUID object) {
            output.writeLong(object.getMostSignificantBits());
            output.writeLong(object.getLeastSignificantBits());
        }

        @Override
        public UUID read(Kryo kryo, Input input, Class<? extends UUID> type) {
            // Relies on Java evaluating arguments left to right, so the first readLong becomes the
            // most significant bits.
            return new UUID(input.readLong(), input.readLong());
        }
    }

    /**
     * hadValidSignature is false both for unsigned MessageAndSender input and for a signature that
     * failed verification.
     */
    public record ReceivedMessageAndSender<M extends AbstractMessage>(
            @ActualValueIsThreadSafe M message,
            UserInfo sender,
            boolean hadValidSignature
    ) {
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<MessageSerializer> {
        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            return Set.of(SigningService.class);
        }

        @Override
        public MessageSerializer build(PreRequiredTypes preRequiredTypes) {
            return new MessageSerializer(preRequiredTypes.getRequiredType(SigningService.class));
        }
    }
}
