/*
 * Lists the languages with their two-letter codes and maps a code back to its constant.
 */
package ch.jaldania.common.models.user;

/**
 * The languages the program is translated into, each with its ISO 639 language code.
 */
public enum SupportedLanguage {
    ENGLISH("en"),
    GERMAN("de");

    private final String languageCode;

    SupportedLanguage(final String languageCode) {
        this.languageCode = languageCode;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    /**
     * @throws IllegalArgumentException if no supported language has the given code
     */
    public static SupportedLanguage of(final String languageCode) {
        // Checks every constant in declaration order with an exact, case-sensitive match, so "EN"
        // is rejected. A null code matches nothing and also ends in the exception.
        for (var language : values()) {
            if (language.languageCode.equals(languageCode)) {
                return language;
            }
        }
        throw new IllegalArgumentException("Unsupported language code: " + languageCode);
    }
}
