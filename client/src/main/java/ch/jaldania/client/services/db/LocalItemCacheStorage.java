/*
 * Adapts AbstractStorage to LocalItemCache by wrapping each action so it receives a fresh
 * LocalItemCacheDAO bound to the current session. get passes true to run, while write and
 * writeWithReturn pass false. The database is closed on shutdown through ShutdownService.
 */
package ch.jaldania.client.services.db;

import ch.jaldania.client.services.db.dao.LocalItemCacheDAO;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.common.services.Constants;

import org.jetbrains.annotations.VisibleForTesting;

public class LocalItemCacheStorage extends AbstractStorage {

    LocalItemCacheStorage(String jdbcUrl, ShutdownService shutdownService) {
        super(jdbcUrl);
        shutdownService.onShutdown(this::close);
    }

    @VisibleForTesting
    public <R> R get(LocalItemCache.Function<R> action) {
        return run(true, session -> action.apply(new LocalItemCacheDAO(session)));
    }

    @VisibleForTesting
    public void write(LocalItemCache.Consumer action) {
        run(false, session -> {
            action.accept(new LocalItemCacheDAO(session));
            // run needs a return value, so the void write yields Constants.VOID.
            return Constants.VOID;

        });
    }

    <R> R writeWithReturn(LocalItemCache.Function<R> action) {
        return run(false, session -> action.apply(new LocalItemCacheDAO(session)));
    }
}
