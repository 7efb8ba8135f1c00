/*
 * Mutable client configuration. It is generic in its user part, so the same shape holds either the
 * full user entry or only its username. makeSecure copies every setting into a new instance whose
 * user keeps just the username, so it carries no password. Fields are volatile, so a setter's
 * write is seen by other threads, but a sequence of calls is not atomic as a whole.
 */
package ch.jaldania.client.viewmodels.config;

import ch.jaldania.common.models.user.SupportedLanguage;
import ch.jaldania.common.services.Constants;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public class CrowConfigMaybeSecure<U extends UserConfigSecurePart> {

    @JsonProperty
    @Nullable
    protected volatile U user;
    @JsonProperty
    @Nullable
    private volatile String gui;
    @JsonProperty
    @NotNull
    private volatile boolean userWantsAutostart = true;
    /**
     * Never null after either constructor. makeSecure shares this same BackupConfig object with
     * the copy instead of cloning it.
     */
    @JsonProperty
    @NotNull
    private volatile BackupConfig backup;
    @JsonProperty
    private volatile boolean everLoggedIn = false;
    @JsonProperty
    @NotNull
    private volatile String language;
    /**
     * Stored as a string for JSON. The accessors convert it to and from Path.
     */
    @JsonProperty
    @Nullable
    private volatile String backupPath;
    @JsonProperty
    @NotNull
    private volatile boolean darkMode = false;

    /**
     * On the no-argument route used by Jackson, language defaults to "de" before any properties
     * overwrite it. The Void constructor uses the system language instead.
     */
    @Deprecated
    public CrowConfigMaybeSecure() {
        this.backup = new BackupConfig();
        this.language = "de";
    }

    public CrowConfigMaybeSecure(Void markerForActualConstructorNotForJson) {
        this.backup = new BackupConfig();
        this.language = getSystemDefaultLanguage().getLanguageCode();
    }

    /**
     * Compares the default locale's language code with each supported language's code. A code with
     * no matching entry falls back to English.
     */
    private static SupportedLanguage getSystemDefaultLanguage() {
        var systemLanguage = Locale.getDefault().getLanguage();
        for (var supportedLanguage : SupportedLanguage.values()) {
            if (supportedLanguage.getLanguageCode().equals(systemLanguage)) {
                return supportedLanguage;
            }
        }
        return SupportedLanguage.ENGLISH;
    }

    public CrowConfigMaybeSecure<UserConfigSecurePart> makeSecure() {
        var secure = new CrowConfigMaybeSecure<UserConfigSecurePart>(Constants.VOID);
        // Reads the volatile field once into a local, so the null check and the use below see the
        // same value.
        var user = this.user;
        if (user != null) {
            // Only the username is carried over, so the copy holds no password even when U is
            // UserConfig.
            secure.user = new UserConfigSecurePart(user.getUsername());
        }
        secure.gui = this.gui;
        secure.userWantsAutostart = this.userWantsAutostart;
        secure.backup = this.backup;
        secure.everLoggedIn = this.everLoggedIn;
        secure.language = this.language;
        secure.backupPath = this.backupPath;
        secure.darkMode = this.darkMode;

        return secure;
    }

    public Optional<U> getUser() {
        return Optional.ofNullable(user);
    }

    public void setUser(@Nullable U user) {
        this.user = user;
    }

    public Optional<String> getGui() {
        return Optional.ofNullable(gui);
    }

    public void setGui(@Nullable String gui) {
        this.gui = gui;
    }

    public boolean isUserWantsAutostart() {
        return userWantsAutostart;
    }

    public BackupConfig getBackupConfig() {
        return backup;
    }

    public void setUserWantsAutostart(boolean userWantsAutostart) {
        this.userWantsAutostart = userWantsAutostart;
    }

    public boolean isEverLoggedIn() {
        return everLoggedIn;
    }

    /**
     * No method clears this flag, so once set it stays true.
     */
    public void setEverLoggedIn() {
        this.everLoggedIn = true;
    }

    public SupportedLanguage getLanguage() {
        return SupportedLanguage.of(language);
    }

    public void setLanguage(SupportedLanguage language) {
        this.language = language.getLanguageCode();
    }

    public Optional<Path> getBackupPath() {
        return Optional.ofNullable(backupPath).map(Path::of);
    }

    public void setBackupPath(Path backupPath) {
        // Passing null clears the path, and getBackupPath then returns empty.
        this.backupPath = backupPath == null ? null : backupPath.toString();
    }

    public boolean isDarkMode() {
        return darkMode;
    }

    public void setDarkMode(boolean darkMode) {
        this.darkMode = darkMode;
    }

    /**
     * Leaves out the backup settings. The user part prints through its own toString, which for
     * UserConfig shows only the username.
     */
    @Override public String toString() {
        return "CrowConfig{" +
                "user=" + user +
                ", SecurePart{" +
                ", gui=" + gui +
                ", userWantsAutostart=" + userWantsAutostart +
                ", everLoggedIn=" + everLoggedIn +
                ", language=" + language +
                ", backupPath=" + backupPath +
                ", darkMode=" + darkMode +
                '}' +
                '}';
    }
}
