/*
 * Connects storage availability changes to user notifications. The constructor registers callbacks
 * for storage becoming available or unavailable, each naming the backup path. It also reports
 * unavailability at once if storage is already missing when the bean is created.
 */
package ch.jaldania.client.services.application;

import ch.jaldania.client.services.config.StorageAvailabilityService;

import jakarta.annotation.Priority;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.Initialized;
import jakarta.enterprise.event.Observes;
import jakarta.inject.Inject;

@ApplicationScoped
public class StorageAvailabilityNotifier {

	@Inject
	public StorageAvailabilityNotifier(StorageAvailabilityService storageAvailabilityService, NotificationService notificationService) {
		// The backup path is read when each callback fires, not when it is registered, so the
		// notice shows the path current at that time.
		storageAvailabilityService.onBecameAvailable(() -> notificationService.showInfoNotification("storageAvailable", storageAvailabilityService.getBackupPath()));
		storageAvailabilityService.onBecameUnavailable(() -> notificationService.showErrorNotification("storageUnavailable", storageAvailabilityService.getBackupPath()));

		// The callbacks only cover later changes, so storage already missing at startup is
		// reported here directly.
		if (!storageAvailabilityService.isAvailable()) {
			notificationService.showErrorNotification("storageUnavailable", storageAvailabilityService.getBackupPath());
		}
	}

	/**
	 * Called by the CDI container on startup.
	 */
	@SuppressWarnings("unused")
	public void onStart(@Priority(10) @Observes @Initialized(ApplicationScoped.class) Object ignored) {
		// Intentionally left blank, this is a callback for the injection-system.
	}

}
