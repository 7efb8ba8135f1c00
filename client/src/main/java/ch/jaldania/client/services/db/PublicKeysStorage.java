package ch.jaldania.client.services.db;

import ch.jaldania.client.services.entities.signing.PublicKey;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.models.user.UserInfo;
import ch.jaldania.common.services.Constants;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.Optional;

import org.hibernate.Session;
import org.hibernate.query.Query;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Storage for the friends' public keys, kept in its own database.
 */
@ApplicationScoped
public class PublicKeysStorage extends AbstractStorage {


    /**
     * Initializes the DB storage through the given file and its parent folders creation
     *
     * @param jaldaNiaPaths utility object examining environment to give paths.
     */
    @Inject
    public PublicKeysStorage(JaldaNiaPaths jaldaNiaPaths,
                             ShutdownService shutdownService) {
        // The database name "public-keys" keeps these keys in a database of their own, apart from
        // the other storages.
        this(AbstractStorage.getJdbcUrl("public-keys", jaldaNiaPaths), shutdownService);
    }

    /**
     * @param databaseUrl     URL of the database, eg. jdbc:h2:/path/to/dbname
     * @param shutdownService service on which the storage closing is registered
     */
    @VisibleForTesting
    PublicKeysStorage(String databaseUrl, ShutdownService shutdownService) {
        super(databaseUrl);
        // The storage is closed when the shutdown service runs its hooks, so callers never close
        // it themselves.
        shutdownService.onShutdown(this::close);
    }

    public Optional<PublicKey> getFor(UserInfo friend) {
        // Read-only run; returns empty when no key is stored for this friend's id.
        return run(true, session -> getFor(session, friend.id()));
    }

    @VisibleForTesting
    void add(PublicKey publicKey) {
        run(false, session -> {
            // Any key already stored for the friend is removed in the same run before persisting,
            // so the storage holds at most one key per friend.
            getFor(session, publicKey.getFriend()).ifPresent(session::remove);
            session.persist(publicKey);
            return Constants.VOID;
        });
    }

    /**
     * If different, adds the given public key for the given friend, removing the old one if needed.
     *
     * @param publicKey the new friend's public key. At existence, its attributes are compared with those attributes of
     *                  the public key in the storage for a now-coming difference.
     */
    public void addIfDifferent(PublicKey publicKey) {
        // The read and the later write are two separate runs.
        Optional<PublicKey> existingPublicKey = run(true, session -> getFor(session, publicKey.getFriend()));
        if (existingPublicKey.isPresent() && publicKey.equalContent(existingPublicKey.get()))
            return;
        add(publicKey);
    }

    /**
     * If different, adds the given public key for the given friend, removing the old one if needed.
     * <p>
     * This overload does not allocate an useless PublicKey if unneeded.
     *
     * @param publicKey the new friend's public key. At existence, its attributes are compared with those attributes of
     *                  the public key in the storage for a now-coming difference.
     */
    public void addIfDifferent(UserInfo friend, byte signingStrategyId, byte[] publicKey) {
        // Only the raw key bytes are compared, by content through Arrays.equals; a matching key
        // with another strategy id is not replaced.
        if (getFor(friend).stream().noneMatch(stored -> Arrays.equals(stored.getRawPublicKey(), publicKey)))
            add(new PublicKey(friend, signingStrategyId, publicKey));
    }

    private Optional<PublicKey> getFor(Session session, long friendId) {
        // At most one row is expected per friend, since add removes the previous one;
        // setMaxResults(1) caps the read anyway.
        Query<PublicKey> query = session.createQuery("SELECT k FROM PublicKey k WHERE k.friend = :friend", PublicKey.class);
        return query.setParameter("friend", friendId)
                .setMaxResults(1)
                .getResultStream()
                .findAny();
    }

    @Override
    protected String getEntitiesPackage() {
        return PublicKey.class.getPackage().getName();
    }
}
