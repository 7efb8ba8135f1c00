package ch.jaldania.client.services.encryption;

/**
 * Encrypted data for the CipheringData, including information on encryption strategy
 * Also see {@link CipheringDataService}
 */
public class EncryptedCipheringData {
	/**
	 * The encrypted CipheringData - all of it
	 */
	private final byte[] data;
	/**
	 * Byte mapping for EncryptionType used to encrypt data
	 */
	private final byte encryptionType;

	@Deprecated public EncryptedCipheringData() {
		data = new byte[0];
		encryptionType = (byte) 0;
	}
	/**
	 * Data is the IV followed by the ciphertext, as written by CipheringDataService. The array is
	 * kept as given, not copied.
	 */
	public EncryptedCipheringData(final byte[] data, final byte encryptionType) {
		this.data = data;
		this.encryptionType = encryptionType;
	}

	public byte[] getData() {
		return data;
	}
	public byte getEncryptionType() {
		return encryptionType;
	}

	@Override
	public String toString() {
		return "EncryptedCipheringData{" + "data=" + data.length + " bytes, " + "encryptionType='" + encryptionType + '\'' + '}';
	}
}
