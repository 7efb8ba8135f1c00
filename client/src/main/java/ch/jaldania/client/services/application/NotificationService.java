package ch.jaldania.client.services.application;

import ch.jaldania.client.services.i18n.Translations;

import jakarta.annotation.Priority;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default notification service that only logs the notifications it would show.
 */
@Priority(NotificationService.INJECTION_PRIORITY)
@ApplicationScoped
public class NotificationService {

	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	public static final int INJECTION_PRIORITY = 2027;

	private final Translations translations;

	@Inject
	public NotificationService(Translations translations) {
		this.translations = translations;
	}

	/**
	 * Logs the translated info notification.
	 *
	 * @param textKey i18n-key
	 * @param args Arguments for the notification text
	 */
	public void showInfoNotification(String textKey, Object... args) {
		// Info notifications go only to the log at info level, with the text translated and its
		// arguments filled in.
		logger.info("Would show info-notification, but it is not implemented for this client: " + translations.get(textKey, args));
	}

	/**
	 * Logs the translated error notification.
	 *
	 * @param textKey i18n-key
	 * @param args Arguments for the notification text
	 */
	public void showErrorNotification(String textKey, Object... args) {
		// Error notifications go only to the log at error level.
		logger.error("Would show error-notification, but it is not implemented for this client: " + translations.get(textKey, args));
	}
}
