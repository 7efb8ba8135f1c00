/*
 * Describes another user as friends see it and is read and written as JSON through the annotated
 * constructor. The constructor copies the address collection but keeps the key array as given. The
 * getters hand out copies of the addresses and the key, while the time and preference are returned
 * as held. equals and hashCode compare the update time as an instant and the key by content, so
 * two equal times written with different zones still match. toUserInfo keeps only id and mail.
 */
package ch.jaldania.common.models.user;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A user as the central server describes it to friends: identity, the addresses the user's client
 * last reported, the public key for signatures and the letterbox preference.
 */
public final class User {

    @JsonProperty("id")
    private final long id;
    @JsonProperty("mail")
    private final String mail;
    /**
     * Base URLs such as {@code http://host:port}.
     */
    @JsonProperty("addresses")
    private final ArrayList<String> addresses;
    /**
     * When the addresses were last reported; never null.
     */
    @JsonProperty("addressesUpdatedTime")
    private final ZonedDateTime addressesUpdatedTime;
    /**
     * Null while the user has not stored a public key.
     */
    @JsonProperty("publicKey")
    private final byte[] publicKey;
    /**
     * Null while the user has not stored a public key.
     */
    @JsonProperty("signingStrategy")
    private final Byte signingStrategy;
    @JsonProperty("letterboxPreference")
    private final LetterboxPreference letterboxPreference;

    /**
     * @param publicKey       null if the user has no public key yet
     * @param signingStrategy null if the user has no public key yet
     */
    @JsonCreator
    public User(@JsonProperty("id") final long id,
                @JsonProperty("mail") final String mail,
                @JsonProperty("addresses") final Collection<String> addresses,
                @JsonProperty("addressesUpdatedTime") final ZonedDateTime addressesUpdatedTime,
                @JsonProperty("publicKey") final byte[] publicKey,
                @JsonProperty("signingStrategy") final Byte signingStrategy,
                @JsonProperty("letterboxPreference") final LetterboxPreference letterboxPreference) {
        this.id = id;
        this.mail = mail;
        // Copies into a new list, so later changes to the caller's collection do not show here; a
        // null collection throws.
        this.addresses = new ArrayList<>(addresses);
        this.addressesUpdatedTime = addressesUpdatedTime;
        // Stored without a copy; only getPublicKey clones it.
        this.publicKey = publicKey;
        this.signingStrategy = signingStrategy;
        this.letterboxPreference = letterboxPreference;
    }

    public long getId() {
        return id;
    }

    public String getMail() {
        return mail;
    }

    public List<String> getAddresses() {
        // Returns an unmodifiable copy, so callers cannot change the stored list; List.copyOf
        // throws if an address is null.
        return List.copyOf(addresses);
    }

    public ZonedDateTime getAddressesUpdatedTime() {
        return addressesUpdatedTime;
    }

    public Optional<byte[]> getPublicKey() {
        // Clones the key so changes to the returned array do not reach this user.
        return Optional.ofNullable(publicKey).map(byte[]::clone);
    }

    public Optional<Byte> getSigningStrategy() {
        return Optional.ofNullable(signingStrategy);
    }

    public LetterboxPreference getLetterboxPreference() {
        return letterboxPreference;
    }

    public UserInfo toUserInfo() {
        // Addresses, key, signing strategy and preference are dropped.
        return new UserInfo(id, mail);
    }

    @Override
    public boolean equals(final Object o) {
        // For example, 12:00Z and 14:00+02:00 are the same instant and so count as equal, and two
        // key arrays with the same bytes are equal.
        return o instanceof User other
                && id == other.id
                && Objects.equals(mail, other.mail)
                && addresses.equals(other.addresses)
                && Objects.equals(instantOf(addressesUpdatedTime), instantOf(other.addressesUpdatedTime))
                && Arrays.equals(publicKey, other.publicKey)
                && Objects.equals(signingStrategy, other.signingStrategy)
                && Objects.equals(letterboxPreference, other.letterboxPreference);
    }

    @Override
    public int hashCode() {
        // Hashes the same values that equals compares, including the instant and the key's
        // content, so equal users hash alike.
        return Objects.hash(id, mail, addresses, instantOf(addressesUpdatedTime), Arrays.hashCode(publicKey), signingStrategy, letterboxPreference);
    }

    /**
     * The time is compared as an instant, because JSON keeps the offset but not the zone id.
     */
    private static Instant instantOf(final ZonedDateTime time) {
        // Passes null through, so a missing time is equal only to another missing time.
        return time == null ? null : time.toInstant();
    }

    @Override
    public String toString() {
        // Leaves out the public key.
        return "User{" +
                "id=" + id +
                ", mail='" + mail + '\'' +
                ", addresses=" + addresses +
                ", addressesUpdatedTime=" + addressesUpdatedTime +
                ", signingStrategy=" + signingStrategy +
                ", letterboxPreference=" + letterboxPreference +
                '}';
    }
}
