/*
 * Loads the translation table for one language from a properties resource, saves that language to
 * the configuration and serves formatted texts by key. Texts can be read once with get(key, args),
 * or bound to a setter with get(key, setter), which is called right away and again after every
 * later setLanguage call. The language and the table are each swapped in as a single reference, so
 * readers see either the old table or the new one in full.
 */
package ch.jaldania.client.services.i18n;

import ch.jaldania.client.services.config.CrowConfigurationService;
import ch.jaldania.common.models.user.SupportedLanguage;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.TestOnly;

/**
 * @implNote Translations are loaded into memory when the language is set.
 */
@ApplicationScoped
public class Translations {
	public static final String CROW_BACKUP_KEY = "jaldaNia";

	private final CrowConfigurationService crowConfigurationService;
	private volatile SupportedLanguage currentLanguage;
	/**
	 * Replaced as a whole by setLanguage and never filled in place, so readers on other threads
	 * need no lock.
	 */
	private volatile Properties translations = new Properties();

	/**
	 * Copy-on-write, so setLanguage can walk the observers while other threads register new ones.
	 */
	private final CopyOnWriteArrayList<TranslationChangeObserver> translationChangeObservers = new CopyOnWriteArrayList<>();

	@Inject
	public Translations(CrowConfigurationService crowConfigurationService) {
		this.crowConfigurationService = crowConfigurationService;

		// Loading here means get works as soon as the bean exists; it also writes the configured
		// language back to the configuration.
		setLanguage(this.crowConfigurationService.getLanguage());
	}

	public void setLanguage(SupportedLanguage language) {
		final Properties newTranslations = new Properties();
		// The name has no leading slash, so it is resolved in this class's package; a code such as
		// de reads de.properties next to this class.
		try (InputStream stream = Translations.class.getResourceAsStream(language.getLanguageCode() + ".properties")) {
			newTranslations.load(stream);
		} catch (IOException e) {
			throw new IllegalStateException("Could not load translations for language " + language.getLanguageCode(), e);
		}
		try {
			// Storing comes after loading, so a language whose file fails to load is never saved;
			// if storing fails, the previous language and table stay active.
			crowConfigurationService.storeLanguage(language);
		} catch (IOException e) {
			throw new IllegalStateException("Could not store new language in config", e);
		}

		this.currentLanguage = language;
		this.translations = newTranslations;
		// Runs after the swap so every bound setter receives the text in the new language.
		translationChangeObservers.forEach(this::update);
	}

	public String get(String key, Object... args) {
		// A missing key throws NullPointerException naming the key and language; args fill
		// String.format placeholders, e.g. "Hello %s" with "World" gives "Hello World".
		return String.format(Objects.requireNonNull(translations.getProperty(key), () -> "No translation for '" + key + "' in " + currentLanguage), args);
	}

	public void get(String key, Consumer<String> setter) {
		TranslationChangeObserver observer = new TranslationChangeObserver(key, setter);
		translationChangeObservers.add(observer);
		// Pushes the current text at once so the caller does not wait for a language change.
		update(observer);
	}

	public SupportedLanguage getCurrentLanguage() {
		return currentLanguage;
	}

	private void update(TranslationChangeObserver observer) {
		observer.setter().accept(get(observer.key()));
	}

	@TestOnly
	Set<String> getAllTranslationKeys() {
		return translations.keySet().stream().map(Object::toString).collect(Collectors.toSet());
	}

	private static record TranslationChangeObserver(String key, Consumer<String> setter) {
	}
}
