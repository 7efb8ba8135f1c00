/*
 * Creates and checks signed header values that prove which friend is on the other end of a peer
 * connection. Three exchanges share the same pieces: a poll authorization carrying a timestamp, a
 * nonce and a signature; a ping challenge and its signed proof; and a push receipt signed over a
 * hash of the pushed bytes. Each signed payload begins with its own prefix, so a signature made
 * for one exchange does not verify for another. Signing and checking go through SigningService,
 * and only confirmed friends from FriendService are accepted. Poll nonces are remembered in a
 * concurrent map until their timestamp leaves the allowed clock window.
 */
package ch.jaldania.client.services.connectors.client.details;

import ch.jaldania.client.services.connectors.server.FriendService;
import ch.jaldania.client.services.encryption.SigningService;
import ch.jaldania.client.services.state.login.LoggedInUser;
import ch.jaldania.common.models.user.User;
import ch.jaldania.common.models.user.UserInfo;

import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeerAuthentication {
	public static final String POLL_AUTHORIZATION_HEADER = "Crow-Poll-Authorization";
	public static final String PING_CHALLENGE_HEADER = "Crow-Ping-Challenge";
	public static final String PING_PROOF_HEADER = "Crow-Ping-Proof";
	public static final String PUSH_RECEIPT_HEADER = "Crow-Push-Receipt";
	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	/**
	 * Bounds both sides of the accepted poll timestamp window, and sets how long a used poll nonce
	 * is remembered.
	 */
	private static final Duration MAX_CLOCK_DIFFERENCE = Duration.ofMinutes(5L);
	private static final int NONCE_BYTES = 16;
	private static final SecureRandom secureRandom = new SecureRandom();
	/**
	 * The URL-safe alphabet without padding contains no '.', so nonces and signatures can be
	 * joined with dots and split apart again; 16 nonce bytes encode to 22 characters.
	 */
	private static final Base64.Encoder base64Encoder = Base64.getUrlEncoder().withoutPadding();
	private static final Base64.Decoder base64Decoder = Base64.getUrlDecoder();
	private final SigningService signingService;
	private final FriendService friendService;
	private final LoggedInUser loggedInUser;
	/**
	 * Keys are "pollerId:nonce", and each value is the instant after which that nonce can no
	 * longer pass the timestamp check.
	 */
	private final ConcurrentHashMap<String, Instant> usedNoncesUntil = new ConcurrentHashMap<>();

	public PeerAuthentication(SigningService signingService, FriendService friendService, LoggedInUser loggedInUser) {
		this.signingService = signingService;
		this.friendService = friendService;
		this.loggedInUser = loggedInUser;
	}

	public String createPollAuthorization(long recipient) {
		return createPollAuthorization(recipient, Instant.now());
	}

	@VisibleForTesting
	String createPollAuthorization(long recipient, Instant now) {
		String nonce = createNonce();
		// The value has the form "millis.nonce.strategyId.base64signature", and the signed payload
		// lists the recipient first and this user second.
		return now.toEpochMilli() + "." + nonce + "."
				+ sign(pollData(recipient, loggedInUser.getId(), now.toEpochMilli(), nonce));
	}

	public boolean isPollAuthorized(long poller, @Nullable String authorization) {
		return isPollAuthorized(poller, authorization, Instant.now());
	}

	@VisibleForTesting
	boolean isPollAuthorized(long poller, @Nullable String authorization, Instant now) {
		Optional<User> pollerFriend = findConfirmedFriend(poller);
		if (pollerFriend.isEmpty()) {
			logger.warn("Rejected polling from {} because it is not a confirmed friend", poller);
			return false;
		}
		if (authorization == null) {
			logger.warn("Rejected polling from {} because it sent no {} header", pollerFriend.get(),
					POLL_AUTHORIZATION_HEADER);
			return false;
		}
		// A limit of 3 keeps the dot inside the signature in the third part; isValidSignature
		// splits that part again.
		String[] parts = authorization.split("\\.", 3);
		if (parts.length != 3) {
			logger.warn("Rejected polling from {} because its {} header is malformed", pollerFriend.get(),
					POLL_AUTHORIZATION_HEADER);
			return false;
		}
		final long timestampMillis;
		try {
			timestampMillis = Long.parseLong(parts[0]);
		} catch (NumberFormatException e) {
			logger.warn("Rejected polling from {} because its {} header is malformed", pollerFriend.get(),
					POLL_AUTHORIZATION_HEADER);
			return false;
		}
		String nonce = parts[1];
		Instant timestamp = Instant.ofEpochMilli(timestampMillis);
		// Both bounds are inclusive: with now at 10:00:00, a timestamp of 09:55:00 passes and one
		// of 09:54:59.999 is rejected.
		if (timestamp.isBefore(now.minus(MAX_CLOCK_DIFFERENCE)) || timestamp.isAfter(now.plus(MAX_CLOCK_DIFFERENCE))) {
			logger.warn("Rejected polling from {} because its timestamp {} differs too much from now", pollerFriend.get(),
					timestamp);
			return false;
		}

		// The arguments are in the opposite order from createPollAuthorization, because here this
		// user is the recipient, so both sides build "recipient:poller".
		if (!isValidSignature(pollData(loggedInUser.getId(), poller, timestampMillis, nonce), parts[2],
				pollerFriend.get().toUserInfo())) {
			logger.warn("Rejected polling from {} because the signature is invalid", pollerFriend.get());
			return false;
		}

		// The map is pruned before the insert. A nonce is recorded only after its signature has
		// been verified, so a request with a bad signature never takes up a nonce.
		usedNoncesUntil.values().removeIf(usedUntil -> usedUntil.isBefore(now));
		// Example: a timestamp of 12:00 keeps the nonce until 12:05. After that, the same header
		// already fails the timestamp check.
		if (usedNoncesUntil.putIfAbsent(poller + ":" + nonce, timestamp.plus(MAX_CLOCK_DIFFERENCE)) != null) {
			logger.warn("Rejected polling from {} because its nonce was already used", pollerFriend.get());
			return false;
		}
		return true;
	}

	public PingChallenge createPingChallenge() {
		String nonce = createNonce();
		// The header value tells the friend who is asking. The bare nonce is kept so that
		// isValidPingProof can rebuild the signed payload.
		return new PingChallenge(loggedInUser.getId() + "." + nonce, nonce);
	}

	public Optional<String> provePing(@Nullable String challenge) {
		if (challenge == null) {
			return Optional.empty();
		}
		// A challenge without a dot yields one part, which the length check below rejects.
		String[] parts = challenge.split("\\.", 2);
		final long caller;
		try {
			caller = Long.parseLong(parts[0]);
		} catch (NumberFormatException e) {
			return Optional.empty();
		}
		if (parts.length != 2 || findConfirmedFriend(caller).isEmpty()) {
			return Optional.empty();
		}
		// This user signs as the receiving side, which matches the payload rebuilt in
		// isValidPingProof.
		return Optional.of(sign(pingData(loggedInUser.getId(), caller, parts[1])));
	}

	public boolean isValidPingProof(UserInfo friend, PingChallenge challenge, @Nullable String proof) {
		if (proof == null) {
			logger.warn("Rejected ping answer claimed to be from {} because it sent no {} header", friend,
					PING_PROOF_HEADER);
			return false;
		}
		// The friend's id comes first and this user's id second, mirroring the friend's call to
		// provePing.
		if (!isValidSignature(pingData(friend.id(), loggedInUser.getId(), challenge.nonce()), proof, friend)) {
			logger.warn("Rejected ping answer claimed to be from {} because the proof is invalid", friend);
			return false;
		}
		return true;
	}

	public String createPushReceipt(byte[] message) {
		// The receipt binds this user's id to a hash of the exact bytes received, so it confirms
		// only this message.
		return sign(pushReceiptData(loggedInUser.getId(), message));
	}

	public boolean isValidPushReceipt(UserInfo friend, byte[] message, @Nullable String receipt) {
		if (receipt == null) {
			logger.warn("Rejected push receipt claimed to be from {} because it sent no {} header", friend,
					PUSH_RECEIPT_HEADER);
			return false;
		}
		if (!isValidSignature(pushReceiptData(friend.id(), message), receipt, friend)) {
			logger.warn("Rejected push receipt claimed to be from {} because its signature is invalid", friend);
			return false;
		}
		return true;
	}

	private Optional<User> findConfirmedFriend(long friendId) {
		// Scans the confirmed-friend list on each call, and returns empty for an unknown id.
		return friendService.getConfirmedFriends().stream().filter(friend -> friend.getId() == friendId).findAny();
	}

	private static String createNonce() {
		byte[] nonce = new byte[NONCE_BYTES];
		secureRandom.nextBytes(nonce);
		return base64Encoder.encodeToString(nonce);
	}

	private String sign(byte[] signedData) {
		SigningService.Signature signature = signingService.sign(signedData);
		// Gives "strategyId.base64", the format that isValidSignature expects.
		return signature.signingStrategyId() + "." + base64Encoder.encodeToString(signature.signatureBytes());
	}

	private boolean isValidSignature(byte[] signedData, String signature, UserInfo signatureOwner) {
		// The split has no limit, so an extra dot produces more than two parts and the signature
		// is rejected.
		String[] parts = signature.split("\\.");
		if (parts.length != 2) {
			return false;
		}
		SigningService.Signature parsedSignature;
		try {
			// A bad base64 string and a non-numeric strategy id both throw
			// IllegalArgumentException, because NumberFormatException is a subclass of it.
			parsedSignature = new SigningService.Signature(base64Decoder.decode(parts[1]), Byte.parseByte(parts[0]),
					signatureOwner);
		} catch (IllegalArgumentException e) {
			return false;
		}
		return signingService.verifySignature(signedData, parsedSignature);
	}

	private static byte[] pollData(long recipient, long poller, long timestampMillis, String nonce) {
		return ("crow-backup-poll:" + recipient + ":" + poller + ":" + timestampMillis + ":" + nonce)
				.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] pingData(long receivingUser, long callingUser, String nonce) {
		return ("crow-backup-ping:" + receivingUser + ":" + callingUser + ":" + nonce)
				.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] pushReceiptData(long receivingUser, byte[] content) {
		// Hashing keeps the signed payload the same length, however large the message is.
		return ("crow-backup-push-receipt:" + receivingUser + ":" + base64Encoder.encodeToString(sha256(content)))
				.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must support SHA-256, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return "PeerAuthentication{loggedInUser=" + loggedInUser + ", usedPollNonces=" + usedNoncesUntil.size() + "}";
	}

	public record PingChallenge(String headerValue, String nonce) {
	}
}
