/*
 * Groups the directed links between two users. For a given current user it tells who the friend
 * is, which link points out and which points in, and whether both directions exist. Every lookup
 * compares user ids, not whole User objects, so a link still matches after the friend's addresses
 * or key change. The link list is copied into an unmodifiable list when the object is built.
 */
package ch.jaldania.common.models.user;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * A friendship between two users, made of up to two directed links. A request that is not answered
 * yet has only the requester's link; once the other user adds the requester too, both links exist
 * and the friendship is confirmed.
 */
public final class Friendship {

    @JsonProperty("internalId")
    private final long internalId;
    @JsonProperty("links")
    private final List<FriendLink> links;

    @JsonCreator
    public Friendship(@JsonProperty("internalId") final long internalId,
                      @JsonProperty("links") final List<FriendLink> links) {
        this.internalId = internalId;
        // List.copyOf throws on a null list or a null element, and later changes to the caller's
        // list do not show here.
        this.links = List.copyOf(links);
    }

    public long getInternalId() {
        return internalId;
    }

    public List<FriendLink> getLinks() {
        return links;
    }

    /**
     * The user of this friendship who is not {@code me}.
     *
     * @throws java.util.NoSuchElementException if the friendship has no other user
     */
    public User getOtherThan(final UserInfo me) {
        // Collects both ends of every link and returns the first that is not me. For example, with
        // links A to B and B to A and me as A, the first link yields A and then B, A is filtered
        // out and B is returned. If every end is me, orElseThrow throws.
        return links.stream()
                .flatMap(link -> Stream.of(link.getFrom(), link.getTo()))
                .filter(user -> user.getId() != me.id())
                .findFirst()
                .orElseThrow();
    }

    /**
     * My link to the friend: its storage limit is what the friend may store on my computer.
     */
    public Optional<FriendLink> getOutgoingLink(final UserInfo me) {
        // If several links start at me, the first in list order is returned.
        return links.stream().filter(link -> link.getFrom().getId() == me.id()).findFirst();
    }

    /**
     * The friend's link to me: its storage limit is what I may store on the friend's computer.
     */
    public Optional<FriendLink> getIncomingLink(final UserInfo me) {
        return links.stream().filter(link -> link.getTo().getId() == me.id()).findFirst();
    }

    /**
     * True if links exist in both directions.
     */
    public boolean isConfirmed() {
        // For each link, looks for a link with its ends swapped. With only A to B it finds none
        // and returns false; with A to B and B to A it returns true. A link from a user to the
        // same user matches itself.
        return links.stream().anyMatch(link -> links.stream().anyMatch(back ->
                back.getFrom().getId() == link.getTo().getId() && back.getTo().getId() == link.getFrom().getId()));
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof Friendship other && internalId == other.internalId && links.equals(other.links);
    }

    @Override
    public int hashCode() {
        return Objects.hash(internalId, links);
    }

    @Override
    public String toString() {
        return "Friendship{" +
                "internalId=" + internalId +
                ", links=" + links +
                '}';
    }
}
