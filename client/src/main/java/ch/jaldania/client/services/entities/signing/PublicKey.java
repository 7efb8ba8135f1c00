/*
 * JPA entity holding one friend's public key bytes with a one-byte signing strategy id. The friend
 * is kept only as the numeric id read from UserInfo, and content comparison goes through
 * equalContent rather than equals.
 */
package ch.jaldania.client.services.entities.signing;

import ch.jaldania.common.models.user.UserInfo;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;

import java.util.Arrays;

/**
 * Public key of a friend to be used
 */
@Entity
public class PublicKey {
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE)
	@SuppressWarnings("UnusedVariable") //used in hibernate
	private final long id;
	private final long friend;
	private final byte signingStrategyId;
	@Lob
	private final byte[] publicKey;

	/**
	 * JPA requires a no-argument constructor; this one fills only placeholder values.
	 */
	public PublicKey() {
		this.id = -1;
		this.friend = -1;
		this.signingStrategyId = 'z';
		this.publicKey = new byte[0];
	}

	/**
	 * Stores the given array itself, not a copy, and reads friend.id() at once, so friend must not
	 * be null.
	 */
	public PublicKey(UserInfo friend, byte signingStrategyId, byte[] publicKey) {
		id = -1;
		this.friend = friend.id();
		this.signingStrategyId = signingStrategyId;
		this.publicKey = publicKey;
	}

	public long getFriend() {
		return friend;
	}

	public byte getSigningStrategyId() {
		return signingStrategyId;
	}

	public byte[] getRawPublicKey() {
		return publicKey;
	}

	/**
	 * Compares friend, strategy and key bytes element by element and ignores the generated id, so
	 * a stored key and a freshly built key with the same content match.
	 */
	public boolean equalContent(PublicKey other) {
		return friend == other.friend &&
				signingStrategyId == other.signingStrategyId &&
				Arrays.equals(publicKey, other.publicKey);
	}

	@Override
	public String toString() {
		return "PublicKey{" +
				"id=" + id +
				", friend=" + friend +
				", signingAlgorithm=" + signingStrategyId +
				", publicKey=" + Arrays.toString(publicKey) +
				'}';
	}
}
