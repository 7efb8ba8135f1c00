/*
 * Carries a user's encrypted ciphering data, signing strategy id and raw public key to another
 * client; LoginService force-sends one to confirmed friends while saving ciphering data. Both
 * constructors stamp the creation time.
 */
package ch.jaldania.client.services.messages;

import ch.jaldania.common.clients.db.entities.EncryptedCipheringData;

import java.time.ZonedDateTime;

public class AddCipheringDataAndPublicKeyMessage extends AbstractMessage {
	private final EncryptedCipheringData cipheringData;
	private final byte signingStrategyId;
	private final byte[] publicKey;
	private final ZonedDateTime created;

	/**
	 * @deprecated Exists only for Kryo
	 */
	@Deprecated
	public AddCipheringDataAndPublicKeyMessage() {
		this.cipheringData = new EncryptedCipheringData(new byte[0]);
		this.signingStrategyId = 45;
		this.publicKey = new byte[0];
		this.created = ZonedDateTime.now();
	}

	public AddCipheringDataAndPublicKeyMessage(EncryptedCipheringData cipheringData, byte signingStrategyId, byte[] publicKey) {
		this.cipheringData = cipheringData;
		this.signingStrategyId = signingStrategyId;
		this.publicKey = publicKey;
		// The creation time is taken here, not passed in, so it reflects when this message object
		// was built.
		this.created = ZonedDateTime.now();
	}

	public EncryptedCipheringData getCipheringData() {
		return cipheringData;
	}

	public byte getSigningStrategyId() {
		return signingStrategyId;
	}

	public byte[] getRawPublicKey() {
		return publicKey;
	}

	/**
	 * @return When this message instance was created
	 */
	public ZonedDateTime getCreated() {
		return created;
	}

	@Override
	public String toString() {
		// Only the public key's length is printed, not its bytes.
		return "AddCipheringDataAndPublicKeyMessage{" +
			"cipheringData=" + cipheringData +
			", signingStrategyId=" + signingStrategyId +
			", publicKey=" + publicKey.length +
			", created=" + created +
			'}';
	}

}
