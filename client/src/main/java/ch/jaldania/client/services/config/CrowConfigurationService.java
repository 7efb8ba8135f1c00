/*
 * Keeps one in-memory CrowConfig for the whole application. It is loaded once in the constructor
 * from the config file, or built with defaults when the file is missing or unreadable, and the
 * whole object is written back as JSON after each change. Each store method compares the new value
 * with the current one and writes only when they differ, so repeating the same value causes no
 * disk write. Changes to the user or to the autostart flag also run configureAutostart, which asks
 * the injected AutostartStrategy to add or remove the platform entry.
 */
package ch.jaldania.client.services.config;

import ch.jaldania.client.services.config.autostart.AutostartStrategy;
import ch.jaldania.client.services.config.autostart.FailedToAddAutostart;
import ch.jaldania.client.viewmodels.config.CrowConfig;
import ch.jaldania.client.viewmodels.config.CrowConfigMaybeSecure;
import ch.jaldania.client.viewmodels.config.UserConfig;
import ch.jaldania.client.viewmodels.config.UserConfigSecurePart;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.models.user.SupportedLanguage;
import ch.jaldania.common.services.Constants;
import ch.jaldania.common.services.JsonService;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class CrowConfigurationService {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private final JaldaNiaPaths jaldaNiaPaths;
    private final AutostartStrategy autostartStrategy;
    /**
     * The single shared instance that every setter mutates. storeConfig serializes it whole, so a
     * change made without a following storeConfig (as in getConfigSecurePart) stays in memory
     * until the next store of any setting.
     */
    private final @NotNull CrowConfig config;
    private final JsonService jsonService;

    @Inject
    public CrowConfigurationService(AutostartStrategy autostartStrategy, JaldaNiaPaths jaldaNiaPaths) {
        this.jaldaNiaPaths = jaldaNiaPaths;
        this.autostartStrategy = autostartStrategy;
        // Must be assigned before the next statement, because readConfigFromFile reaches
        // parseConfig, which uses jsonService.
        jsonService = JsonService.get();
        // Falls back to defaults whenever readConfigFromFile is empty: the file is absent, reading
        // or parsing threw (logged), or fromJson returned empty itself.
        config = readConfigFromFile(this.jaldaNiaPaths.getConfigFile())
            .orElseGet(CrowConfigurationService::createDefaultConfiguration);
    }

    @NotNull
    private static CrowConfig createDefaultConfiguration() {
        // Nothing is written to disk here; the default reaches the file only with the first
        // successful store.
        return new CrowConfig(Constants.VOID);
    }

    /**
     * Does not store config
     */
    @TestOnly
    public CrowConfig getConfig() {
        return config;
    }

    private Optional<CrowConfig> readConfigFromFile(Path configFile) {
        // A missing file is not treated as an error and logs nothing, whereas an IO or
        // deserialization failure logs a warning before falling through to empty.
        if (configFile.toFile().exists()) {
            try {
                return parseConfig(Files.readAllBytes(configFile));
            } catch (IOException | JsonService.DeserializationFailedException e) {
                logger.warn("Unable to read config file, use default", e);
            }
        }
        return Optional.empty();
    }

    private @NotNull Optional<CrowConfig> parseConfig(byte[] config) {
        return jsonService.fromJson(config, CrowConfig.class);
    }

    /**
     * Overwrites the config file with the complete current state. An IOException reaches the
     * caller while the in-memory change stays applied.
     */
    void storeConfig() throws IOException {
        byte[] configData = jsonService.asBytes(config);
        Files.write(jaldaNiaPaths.getConfigFile(), configData);
    }

    public CrowConfigMaybeSecure<UserConfigSecurePart> getConfigSecurePart() {
        // Fills an absent backup path with the absolute JaldaNia folder before building the secure
        // view, without calling storeConfig.
        if (config.getBackupPath().isEmpty()) {
            config.setBackupPath(jaldaNiaPaths.getJaldaNiaFolder().toAbsolutePath());
        }
        return config.makeSecure();
    }

    public Path getBackupsPath(JaldaNiaPaths jaldaNiaPaths) {
        // Unlike getConfigSecurePart, this computes the default without putting it into the
        // config, and it uses the paths object passed in rather than the field.
        return config.getBackupPath().orElseGet(() -> jaldaNiaPaths.getJaldaNiaFolder().toAbsolutePath());
    }

    public void setBackupsPath(Path directoryBase) throws IOException {
        // Made absolute now, so a relative input such as "backups" resolves against the current
        // working directory at this moment, not on some later read.
        config.setBackupPath(directoryBase.toAbsolutePath());
        storeConfig();
    }

    public Optional<UserConfig> getUserConfig() {
        return config.getUser();
    }

    public void storeUserConfig(@Nullable UserConfig newUserConfig) throws IOException {
        // orElse(null) lets an absent user compare equal to a null argument in Objects.equals, so
        // storeUserConfig(null) with no user set writes nothing.
        UserConfig currentUserConfig = config.getUser().orElse(null);

        if (!Objects.equals(currentUserConfig, newUserConfig)) {
            config.setUser(newUserConfig);
            // Saved before the autostart update, and an autostart failure is only logged, so the
            // user change stays on disk. Setting the user to null removes the autostart entry,
            // because configureAutostart needs a present user to add it.
            storeConfig();
            try {
                configureAutostart();
            } catch (FailedToAddAutostart e) {
                logger.error("Failed to configure autostart: " + e.getMessage(), e);
            }
        }
    }

    public Optional<String> getGuiConfig() {
        return config.getGui();
    }

    public void storeGuiConfig(@Nullable String newGuiConfig) throws IOException {
        Optional<String> currentGuiConfig = getGuiConfig();
        // Writes when no GUI config is stored yet, or when the stored string differs from the
        // argument.
        if (currentGuiConfig.isEmpty() || !currentGuiConfig.get().equals(newGuiConfig)) {
            config.setGui(newGuiConfig);
            storeConfig();
        }
    }

    public void storeAutostart(boolean userWantsAutostart) throws IOException, FailedToAddAutostart {
        // The flag is set in memory, the platform entry is updated, and only then is the file
        // written. If configureAutostart throws, the flag is reverted and nothing is stored, so
        // the file never records a wish that failed to apply.
        if (config.isUserWantsAutostart() != userWantsAutostart) {
            config.setUserWantsAutostart(userWantsAutostart);
            try {
                configureAutostart();
            } catch (FailedToAddAutostart e) {
                config.setUserWantsAutostart(!userWantsAutostart);
                throw e;
            }
            storeConfig();
        }
    }

    public boolean isEverLoggedIn() {
        return config.isEverLoggedIn();
    }

    public void storeEverLoggedIn() throws IOException {
        // One-way: this class offers no way to clear the flag, so the file is written only the
        // first time.
        if (!config.isEverLoggedIn()) {
            config.setEverLoggedIn();
            storeConfig();
        }
    }

    public SupportedLanguage getLanguage() {
        return config.getLanguage();
    }

    public void storeLanguage(SupportedLanguage language) throws IOException {
        if (!config.getLanguage().equals(language)) {
            config.setLanguage(language);
            storeConfig();
        }
    }

    public boolean isDarkMode() {
        return config.isDarkMode();
    }

    public void storeDarkMode(boolean darkMode) throws IOException {
        if (config.isDarkMode() != darkMode) {
            config.setDarkMode(darkMode);
            storeConfig();
        }
    }

    private void configureAutostart() throws FailedToAddAutostart {
        // Where the strategy reports no support, both add and remove are skipped, so
        // NotImplemented's exceptions are not reached through this path.
        if (autostartStrategy.isImplementedOnPlatform()) {
            // The entry is added only when autostart is wanted and a user is configured; any other
            // combination removes it. For example, wanting autostart with no user set leads to
            // remove.
            if (config.isUserWantsAutostart() && config.getUser().isPresent()) {
                autostartStrategy.add();
            } else {
                autostartStrategy.remove();
            }
        }
    }

    public List<String> getIgnoredFiles() {
        return config.getBackupConfig().getIgnoredFiles();
    }
}
