/*
 * Reply to a GetCipheringDataMessage, carrying the remote's ciphering data still in encrypted
 * form.
 */
package ch.jaldania.client.services.messages;

import ch.jaldania.common.clients.db.entities.EncryptedCipheringData;

public class GetCipheringDataResponseMessage extends AbstractMessage {

    private final EncryptedCipheringData cipheringData;

    /**
     * For kryo-serializing.
     */
    @Deprecated
    public GetCipheringDataResponseMessage() {
        // An empty byte array keeps the field non-null when Kryo builds the object.
        this.cipheringData = new EncryptedCipheringData(new byte[0]);
    }

    public GetCipheringDataResponseMessage(EncryptedCipheringData cipheringData) {
        this.cipheringData = cipheringData;
    }

    public EncryptedCipheringData getCipheringData() {
        return cipheringData;
    }

    @Override
    public String toString() {
        return "GetCipheringDataResponseMessage{" +
                "cipheringData=" + cipheringData +
                '}';
    }
}
