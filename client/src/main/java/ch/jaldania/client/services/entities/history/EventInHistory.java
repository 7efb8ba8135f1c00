/*
 * Records one finished event as a JPA entity: a message, the time the event object was created,
 * and optional references to a friend and a backup configuration. Each reference is kept as an id
 * plus a readable copy taken from the object at construction: the mail for a friend and the backup
 * root for a configuration. Each id and its copy are either both set or both null. The time is
 * stored as a LocalDateTime through DatabaseTimeHelper and converted back to a ZonedDateTime by
 * getFinished. The nullable fields are exposed as Optional.
 */
package ch.jaldania.client.services.entities.history;

import ch.jaldania.client.services.entities.backup.BackupConfiguration;
import ch.jaldania.common.models.user.UserInfo;
import ch.jaldania.common.services.DatabaseTimeHelper;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

@Entity
public class EventInHistory {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE)
    private final long id;
    private final LocalDateTime finished;
    private final String message;
    @Nullable
    private final Long friend;
    @Nullable
    private final String alternativeFriendRepresentation;
    @Nullable
    private final UUID backupConfiguration;
    @Nullable
    private final String alternativeBackupConfigurationRepresentation;

    /**
     * No-argument constructor for the persistence provider. It fills placeholders:
     * DatabaseTimeHelper.NULL_DATE_TIME, an empty message and no references.
     */
    public EventInHistory() {
        id = -1;
        finished = DatabaseTimeHelper.NULL_DATE_TIME;
        message = "";
        friend = null;
        alternativeFriendRepresentation = null;
        backupConfiguration = null;
        alternativeBackupConfigurationRepresentation = null;
    }

    public EventInHistory(final String message, @Nullable final UserInfo friend, @Nullable final BackupConfiguration backupConfiguration) {
        id = -1;
        // The timestamp is taken when the event object is created, not when it is saved.
        finished = DatabaseTimeHelper.now();
        this.message = message;
        if (friend != null) {
            this.friend = friend.id();
            alternativeFriendRepresentation = friend.mail();
        } else {
            this.friend = null;
            alternativeFriendRepresentation = null;
        }
        if (backupConfiguration != null) {
            this.backupConfiguration = backupConfiguration.getId();
            alternativeBackupConfigurationRepresentation = backupConfiguration.getBackupRoot();
        } else {
            this.backupConfiguration = null;
            alternativeBackupConfigurationRepresentation = null;
        }
    }

    public ZonedDateTime getFinished() {
        return DatabaseTimeHelper.map(finished);
    }

    public String getMessage() {
        return message;
    }

    public Optional<Long> getFriend() {
        return Optional.ofNullable(friend);
    }

    public Optional<String> getAlternativeFriendRepresentation() {
        return Optional.ofNullable(alternativeFriendRepresentation);
    }

    public Optional<UUID> getBackupConfiguration() {
        return Optional.ofNullable(backupConfiguration);
    }

    public Optional<String> getAlternativeBackupConfigurationRepresentation() {
        return Optional.ofNullable(alternativeBackupConfigurationRepresentation);
    }

    /**
     * Compares every field including id, so two unsaved events (id -1) with the same message, time
     * and references are equal; hashCode uses the same fields to stay consistent.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final EventInHistory that = (EventInHistory) o;
        return id == that.id && Objects.equals(message, that.message) && Objects.equals(finished, that.finished) && Objects.equals(friend, that.friend) && Objects.equals(alternativeFriendRepresentation, that.alternativeFriendRepresentation) && Objects.equals(backupConfiguration, that.backupConfiguration) && Objects.equals(alternativeBackupConfigurationRepresentation, that.alternativeBackupConfigurationRepresentation);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, message, finished, friend, alternativeFriendRepresentation, backupConfiguration, alternativeBackupConfigurationRepresentation);
    }

    @Override
    public String toString() {
        return "EventInHistory{" +
                "id=" + id +
                ", message='" + message + '\'' +
                ", finished=" + finished +
                ", friend=" + friend +
                ", alternativeFriendRepresentation='" + alternativeFriendRepresentation + '\'' +
                ", backupConfiguration=" + backupConfiguration +
                ", alternativeBackupConfigurationRepresentation='" + alternativeBackupConfigurationRepresentation + '\'' +
                '}';
    }
}
