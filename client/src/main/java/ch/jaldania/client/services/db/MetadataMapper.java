/*
 * Converts between stored metadata bytes and their encrypted parts. The stored layout is one
 * strategy-id byte, then the IV, then the ciphertext, and the IV length comes from
 * EncryptionService for that strategy. For example, with a 30-byte array and an IV length of 12,
 * bytes 1 to 12 are the IV and the remaining 17 bytes from index 13 are ciphertext.
 * fromEncryptedBytes builds the same layout in reverse.
 */
package ch.jaldania.client.services.db;

import ch.jaldania.client.services.encryption.EncryptionService;
import ch.jaldania.common.clients.db.entities.Metadata;

import java.util.UUID;

public class MetadataMapper {

    public EncryptedData toEncryptedBytes(EncryptionService encryptionService, Metadata metadata) {
        byte[] encryptedData = metadata.getData();
        byte encryptionStrategyId = encryptedData[0];
        int ivLength = encryptionService.getInitializationVectorLength(encryptionStrategyId);
        byte[] iv = new byte[ivLength];
        System.arraycopy(encryptedData, 1, iv, 0, ivLength);
        // The ciphertext length is the total minus the IV minus the leading strategy byte.
        byte[] encryptedDataByteArray = new byte[encryptedData.length - ivLength - 1];
        System.arraycopy(encryptedData, ivLength + 1, encryptedDataByteArray, 0, encryptedData.length - ivLength - 1);

        return new EncryptedData(encryptionStrategyId, iv, encryptedDataByteArray);
    }

    public Metadata fromEncryptedBytes(UUID id, EncryptionService.EncryptedData encryptedData) {
        byte[] iv = encryptedData.iv();
        byte[] data = encryptedData.encryptedData();
        // One extra byte at the front holds the strategy id, so toEncryptedBytes can find the IV
        // length when reading.
        byte[] joinedArray = new byte[1 + iv.length + data.length];
        joinedArray[0] = encryptedData.encryptionStrategy().getId();
        System.arraycopy(iv, 0, joinedArray, 1, iv.length);
        System.arraycopy(data, 0, joinedArray, iv.length + 1, data.length);
        return new Metadata(id, joinedArray);
    }

    public static record EncryptedData(byte encryptionStrategyId,
                                       byte[] iv,
                                       byte[] encryptedData) {
    }
}
