/*
 * Tracks whether the backup path from CrowConfigurationService is an existing directory. The first
 * value is computed in the constructor, then rechecked every 15 seconds on a scheduler that
 * ShutdownService stops. check compares the fresh result with the stored flag, and only on a
 * change flips it and runs the matching listener list. Listeners therefore see transitions, not
 * every poll.
 */
package ch.jaldania.client.services.config;

import ch.jaldania.client.services.helpers.ErrorLoggingRunnable;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;

import jakarta.annotation.Priority;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.Initialized;
import jakarta.enterprise.event.Observes;
import jakarta.inject.Inject;

import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically checks whether the configured backup storage path is available.
 * <p>
 * It does not watch any events, it only checks whether the directory exists
 * and is accessible. Other services can register callbacks to be notified, when the
 * availability changes.
 */
@ApplicationScoped
public class StorageAvailabilityService {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Serves as both the initial delay and the period, so the first scheduled check runs 15
     * seconds after construction; the constructor's own check covers the state until then.
     */
    private static final int CHECK_INTERVAL_SECONDS = 15;

    private final CrowConfigurationService configurationService;
    private final JaldaNiaPaths jaldaNiaPaths;
    /**
     * Copy-on-write lists let listeners be added or removed while check iterates on the scheduler
     * thread; each forEach walks a snapshot, so there is no ConcurrentModificationException.
     */
    private final List<Runnable> becameAvailableListeners = new CopyOnWriteArrayList<>();
    private final List<Runnable> becameUnavailableListeners = new CopyOnWriteArrayList<>();

    /**
     * volatile so that isAvailable, called on other threads, sees the value that check writes on
     * the scheduler thread.
     */
    private volatile boolean available;

    @Inject
    public StorageAvailabilityService(CrowConfigurationService configurationService, JaldaNiaPaths jaldaNiaPaths, ShutdownService shutdownService) {
        this(configurationService, jaldaNiaPaths);

        ScheduledExecutorService scheduler = ThreadPoolHelper.newScheduler("storage-availability");
        shutdownService.onShutdown(scheduler::shutdown);
        // scheduleAtFixedRate suppresses all later runs once a run throws, and check is passed
        // through ErrorLoggingRunnable rather than directly.
        scheduler.scheduleAtFixedRate(new ErrorLoggingRunnable(this::check), CHECK_INTERVAL_SECONDS, CHECK_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Creates the service without starting the periodic check
     */
    StorageAvailabilityService(CrowConfigurationService configurationService, JaldaNiaPaths jaldaNiaPaths) {
        this.configurationService = configurationService;
        this.jaldaNiaPaths = jaldaNiaPaths;

        // The initial state is set without notifying anyone; no listener can be registered before
        // the constructor returns.
        available = Files.isDirectory(getBackupPath());

        if (!available) {
            // Logged once here; check logs again only on a later change, not on each poll while
            // the directory stays missing.
            logger.warn("Backup directory {} is not available, staying offline", getBackupPath());
        }
    }

    /**
     * Used to trigger the creation of this service
     */
    public void onStart(@Priority(10) @Observes @Initialized(ApplicationScoped.class) Object ignored) {

    }

    /**
     * synchronized so that a scheduled run and a direct call cannot both see the old flag and fire
     * listeners twice for one change. Example: the directory disappears, so nowAvailable is false
     * and available is true; the flag becomes false and the unavailable listeners run once, and
     * the next poll returns early because false equals false.
     */
    public synchronized void check() {
        Path backupPath = getBackupPath();
        boolean nowAvailable = Files.isDirectory(backupPath);

        if (nowAvailable == available) {
            return;
        }

        available = nowAvailable;

        if (nowAvailable) {
            logger.info("Backup directory {} is available again", backupPath);
            // Listeners run on the calling thread while the lock is held, so a slow listener
            // delays every later check.
            becameAvailableListeners.forEach(Runnable::run);
        } else {
            logger.warn("Backup directory {} is not available, staying offline", backupPath);
            becameUnavailableListeners.forEach(Runnable::run);
        }
    }

    public boolean isAvailable() {
        return available;
    }

    public Path getBackupPath() {
        // Read fresh on each call, so a path changed through setBackupsPath is picked up by the
        // next check and may fire a transition.
        return configurationService.getBackupsPath(jaldaNiaPaths);
    }

    /**
     * Registration does not call the listener for the current state; read isAvailable for that.
     */
    public void onBecameAvailable(Runnable listener) {
        becameAvailableListeners.add(listener);
    }

    public void removeBecameAvailableListener(Runnable listener) {
        becameAvailableListeners.remove(listener);
    }

    public void onBecameUnavailable(Runnable listener) {
        becameUnavailableListeners.add(listener);
    }
}
