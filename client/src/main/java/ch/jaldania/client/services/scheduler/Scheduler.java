/*
 * Starts backups automatically for the logged-in user. When a friend connects, it asks the restore
 * service for that friend's cache and then checks that friend's backups. On timers it refreshes
 * all friend caches every three days and checks every backup every fifteen minutes. A backup
 * starts when it is due and its friend is reachable; if a restore-cache event for that friend
 * exists, the start waits until that event's result completes. The scheduler thread pool is
 * stopped through the shutdown service.
 */
package ch.jaldania.client.services.scheduler;

import ch.jaldania.client.services.backup.BackupService;
import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.connectors.client.NewConnectionForFriendObserver;
import ch.jaldania.client.services.db.LocalItemCache;
import ch.jaldania.client.services.entities.backup.BackupConfiguration;
import ch.jaldania.client.services.events.Events;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.restore.RestoreService;
import ch.jaldania.client.services.restore.cache.RestoreCacheEvent;
import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.common.models.user.UserInfo;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@LoggedInInjector.EagerLoadOnLogin
public class Scheduler {
    private final BackupService backupService;
    private final RestoreService restoreService;
    private final Events events;
    private final LoggedInInjector loggedInInjector;
    private final LocalItemCache localItemCache;
    private final ConnectionFactory connectionFactory;

    public Scheduler(final BackupService backupService, final RestoreService restoreService, final Events events, final ShutdownService shutdownService, final LoggedInInjector injector) {
        this.backupService = backupService;
        this.restoreService = restoreService;
        this.events = events;
        this.loggedInInjector = injector;

        // These two come from the injector, not from constructor parameters, so the Factory does
        // not list them as pre-required types.
        this.localItemCache = injector.getInstance(LocalItemCache.class);
        this.connectionFactory = injector.getInstance(ConnectionFactory.class);

        injector.getInstance(NewConnectionForFriendObserver.class).onNewConnection(friend -> {
            // When restoreCache returns an event, the backup check waits for its result, so no
            // backup for this friend starts before that event completes; with no event the check
            // runs at once.
            final Optional<RestoreCacheEvent> restoreCacheEvent = this.restoreService.restoreCache(friend, false, this.loggedInInjector);

            if (restoreCacheEvent.isPresent()) {
                restoreCacheEvent.get().getResult().thenRun(() -> checkBackupsForFriendWhetherTheyShouldStart(friend));
            } else {
                checkBackupsForFriendWhetherTheyShouldStart(friend);
            }
        });

        final ScheduledExecutorService scheduler = ThreadPoolHelper.newScheduler("backup");

        // Registered before any task is scheduled, so shutdown stops both periodic tasks.
        shutdownService.onShutdown(scheduler::shutdown);

        // First metadata sync after 3 minutes, then every 60 * 24 * 3 = 4320 minutes, i.e. three
        // days. The backup check first runs after 5 seconds, then every 15 * 60 = 900 seconds,
        // i.e. fifteen minutes. At fixed rate, each period counts from the previous start.
        scheduler.scheduleAtFixedRate(this::synchronizeAllFriendMetadata, 3, 60 * 24 * 3, TimeUnit.MINUTES);
        scheduler.scheduleAtFixedRate(this::checkAllBackupsWhetherTheyShouldStart, 5, 15 * 60, TimeUnit.SECONDS);
    }

    private void synchronizeAllFriendMetadata() {
        this.restoreService.updateCaches(this.loggedInInjector);
    }

    private void checkBackupsForFriendWhetherTheyShouldStart(final UserInfo friend) {
        forEachBackup(backup -> {
            // Only backups whose friend id equals the connecting friend's id are checked; the rest
            // wait for the periodic check.
            if (backup.getFriend() == friend.id()) {
                checkBackupWhetherItShouldStart(backup);
            }
        });
    }

    private void checkAllBackupsWhetherTheyShouldStart() {
        forEachBackup(this::checkBackupWhetherItShouldStart);
    }

    private void forEachBackup(final Consumer<BackupConfiguration> task) {
        this.localItemCache.getBackupConfigurations().forEach(task);
    }

    private void checkBackupWhetherItShouldStart(final BackupConfiguration backupConfiguration) {
        // BackupService derives the due date from the latest recorded execution of this
        // configuration.
        final Optional<ZonedDateTime> dueDate = BackupService.getBackupDueDate(this.localItemCache.getLatestBackupExecution(backupConfiguration));

        // Both conditions must hold: an overdue backup for an unreachable friend is skipped and
        // retried on a later pass or when the friend connects.
        if (isDue(dueDate) && this.connectionFactory.isReachable(backupConfiguration.getFriend())) {
            final Optional<RestoreCacheEvent> restoreCacheEvent = getRestoreCacheEvent(backupConfiguration.getFriend());

            // With an event present, startBackup runs only after that event's result completes.
            if (restoreCacheEvent.isPresent()) {
                restoreCacheEvent.get().getResult().thenRun(() -> this.backupService.startBackup(backupConfiguration, this.loggedInInjector));
            } else {
                this.backupService.startBackup(backupConfiguration, this.loggedInInjector);
            }
        }
    }

    private Optional<RestoreCacheEvent> getRestoreCacheEvent(final long friendId) {
        // Only the first matching event is used; orElseThrow throws NoSuchElementException if a
        // RestoreCacheEvent reached by the stream has no friend.
        return this.events.getMatchingEvents(RestoreCacheEvent.class, event -> event.getFriend().orElseThrow() == friendId).findFirst();
    }

    private boolean isDue(final Optional<ZonedDateTime> dueDate) {
        // An empty due date counts as due. A due date one minute ago is before now and counts as
        // due; one a minute ahead does not.
        return dueDate.map(zonedDateTime -> zonedDateTime.isBefore(ZonedDateTime.now())).orElse(true);
    }

    @Dependent
    public static class Factory implements LoggedInObjectFactory<Scheduler> {
        private final ShutdownService shutdownService;

        @Inject
        public Factory(final ShutdownService shutdownService) {
            this.shutdownService = shutdownService;
        }

        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            // ShutdownService comes from injection instead; these four must be available before
            // build fetches them.
            return Set.of(BackupService.class, RestoreService.class, Events.class, LoggedInInjector.class);
        }

        @Override
        public Scheduler build(final PreRequiredTypes preRequiredTypes) {
            return new Scheduler(preRequiredTypes.getRequiredType(BackupService.class), preRequiredTypes.getRequiredType(RestoreService.class), preRequiredTypes.getRequiredType(Events.class), this.shutdownService, preRequiredTypes.getRequiredType(LoggedInInjector.class));
        }
    }
}
