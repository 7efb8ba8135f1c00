/*
 * Keeps a per-user H2 database of finished events, named after the logged-in user's id. The
 * instance closes itself through ShutdownService. Reads fetch the most recently finished events,
 * and writes persist one event at a time; each goes through AbstractStorage.run, with true for
 * reads and false for writes. The nested Factory builds an instance once a LoggedInUser is
 * available.
 */
package ch.jaldania.client.services.db;

import ch.jaldania.client.services.entities.history.EventInHistory;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.client.services.state.login.LoggedInUser;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.services.Constants;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Root;

import java.util.List;
import java.util.Set;

import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.jetbrains.annotations.VisibleForTesting;

public class EventHistoryStorage extends AbstractStorage {

    public EventHistoryStorage(LoggedInUser user, JaldaNiaPaths jaldaNiaPaths, ShutdownService shutdownService) {
        // The database name embeds the user id, so each user gets a separate event history store.
        this(getJdbcUrl("event-history-of-" + user.getId(), jaldaNiaPaths), shutdownService);
    }

    @VisibleForTesting
    EventHistoryStorage(String jdbcUrl, ShutdownService shutdownService) {
        super(jdbcUrl);
        // Registering close here ties the database lifetime to application shutdown without the
        // caller having to close it.
        shutdownService.onShutdown(this::close);
    }

    public List<EventInHistory> getLatest(int amount) {
        return run(true, session -> {
            HibernateCriteriaBuilder criteriaBuilder = session.getCriteriaBuilder();
            CriteriaQuery<EventInHistory> query = criteriaBuilder.createQuery(EventInHistory.class);
            Root<EventInHistory> selectTable = query.from(EventInHistory.class);
            query.select(selectTable);
            // Ordering by "finished" descending plus setMaxResults(amount) returns the newest
            // entries. For example, amount 3 yields the three most recently finished events,
            // newest first.
            query.orderBy(criteriaBuilder.desc(selectTable.get("finished")));
            return session.createQuery(query)
                    .setMaxResults(amount)
                    .getResultList();
        });
    }

    public void add(EventInHistory event) {
        run(false, session -> {
            session.persist(event);
            // run expects a value-returning action, so a write returns Constants.VOID as a
            // placeholder.
            return Constants.VOID;
        });
    }

    @Override
    protected String getEntitiesPackage() {
        // Supplies EventInHistory's package as this storage's entity package to the base class.
        return EventInHistory.class.getPackage().getName();
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<EventHistoryStorage> {

        private final JaldaNiaPaths jaldaNiaPaths;
        private final ShutdownService shutdownService;

        @Inject
        public Factory(JaldaNiaPaths jaldaNiaPaths,
                       ShutdownService shutdownService) {
            this.jaldaNiaPaths = jaldaNiaPaths;
            this.shutdownService = shutdownService;
        }

        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            // Declaring LoggedInUser as a prerequisite means build is only handed a
            // PreRequiredTypes that can supply it.
            return Set.of(LoggedInUser.class);
        }

        @Override
        public EventHistoryStorage build(PreRequiredTypes preRequiredTypes) {
            return new EventHistoryStorage(preRequiredTypes.getRequiredType(LoggedInUser.class), jaldaNiaPaths, shutdownService);
        }
    }
}
