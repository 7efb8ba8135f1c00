package ch.jaldania.client.services.application.updater;

import ch.jaldania.client.services.events.AbstractEvent;
import ch.jaldania.client.services.events.Events;
import ch.jaldania.client.services.helpers.ErrorLoggingRunnable;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;
import ch.jaldania.client.services.i18n.Translations;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.login.LoginStatus;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.clients.launcher.KeepProcessHierarchyAlive;
import ch.jaldania.common.clients.launcher.Launcher;
import ch.jaldania.common.clients.launcher.Platform;
import ch.jaldania.common.clients.launcher.Program;
import ch.jaldania.common.models.updater.CurrentVersionInfo;
import ch.jaldania.common.models.updater.OsDownloadLinks;
import ch.jaldania.common.services.Constants;
import ch.jaldania.common.services.JsonService;

import jakarta.annotation.Priority;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.Initialized;
import jakarta.enterprise.event.Observes;
import jakarta.inject.Inject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.h2.util.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class UpdateDownloader {

	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	private static final String DEFAULT_UPDATE_INFO_URL = "https://downloads.vendor.example/v1/current-version.json";
	/**
	 * Group 1 is the leading run of word characters. Group 2 is everything after one optional dot
	 * or dash, e.g. "10.2" splits into "10" and "2".
	 */
	private static final Pattern MAJOR_VERSION_PATTERN = Pattern.compile("(\\w+)[.-]?(.*)");

	final String updateInfoUrl;
	private final JaldaNiaPaths jaldaNiaPaths;
	private final JsonService jsonService;
	private final LoginStatus loginStatus;

	/**
	 * Initializing this object starts the periodic check unless the system property {@code downloadUpdates=false} is set.
	 * The version file is read from the setting {@code update-info-url}, by default {@link #DEFAULT_UPDATE_INFO_URL}.
	 */
	@Inject
	public UpdateDownloader(JaldaNiaPaths jaldaNiaPaths, LoginStatus loginStatus, ShutdownService shutdownService) {
		this(System.getProperty("update-info-url", DEFAULT_UPDATE_INFO_URL), jaldaNiaPaths, loginStatus);

		// Only a case-insensitive "false" disables checks; if the property is unset or has any
		// other value, they run.
		if (Optional.ofNullable(System.getProperty("downloadUpdates")).map(downloadUpdates -> !downloadUpdates.equalsIgnoreCase("false")).orElse(true)) {
			// The first check runs after 20 s. The fixed delay of 7200 s counts from the end of
			// each check, so a long download postpones the next one. Because the threads are
			// non-daemon, shutdown is hooked into ShutdownService.
			var scheduledExecutor = ThreadPoolHelper.newNonDaemonScheduler("update-downloader");
			// check every two hours
			scheduledExecutor.scheduleWithFixedDelay(new ErrorLoggingRunnable(this::checkForUpdate), 20, 60 * 60 * 2, TimeUnit.SECONDS);
			shutdownService.onShutdown(scheduledExecutor::shutdown);
		}
	}

	public void onStart(@Priority(10) @Observes @Initialized(ApplicationScoped.class) Object ignored) {
		// triggers construction
	}

	/**
	 * Starts no scheduler and allows another version URL.
	 */
	UpdateDownloader(String updateInfoUrl, JaldaNiaPaths jaldaNiaPaths, LoginStatus loginStatus) {
		this.updateInfoUrl = updateInfoUrl;
		this.jaldaNiaPaths = jaldaNiaPaths;
		this.jsonService = JsonService.get();
		this.loginStatus = loginStatus;
	}

	/**
	 * An unparsable version file throws out of this method. A failed fetch of the version info
	 * returns before the install attempt. Otherwise installation is tried even when up to date or
	 * when the artifact download failed, so an update stored earlier can still be installed.
	 */
	public void checkForUpdate() {
		logger.info("Checking for update at " + updateInfoUrl + " for architecture " + HostArchitecture.current());

		// The client is closed when the block ends.
		try (var httpClient = HttpClient.newBuilder().build()) {
			InputStream currentVersionInfoStream;
			try {
				currentVersionInfoStream = download(updateInfoUrl, Duration.ofSeconds(30), httpClient);
			} catch (DownloadFailedException e) {
				logger.info("Failed to check update: " + e.getMessage());
				return;
			}

			var currentVersionInfo = jsonService.fromJson(currentVersionInfoStream, CurrentVersionInfo.class).orElseThrow();

			// Only a strictly newer remote version is downloaded.
			if (compareVersions(getCurrentVersion(), currentVersionInfo.version()) >= 0) {
				logger.info("Program already up to date: " + currentVersionInfo.version());
			} else {
				var updateJar = getUpdateArtifact();
				// download jar file: This might take quite a while, so wait up to one hour
				var updateUrl = getUrlForCurrentOs(currentVersionInfo.updater());
				store(download(updateUrl, Duration.ofHours(1), httpClient), updateJar);

				store(download(getUrlForCurrentOs(currentVersionInfo.updaterSignatures()), Duration.ofSeconds(30), httpClient),
						getUpdateArtifactSignature());

				// The event only occurs while logged in. The instance is created for its
				// constructor's effect and is not kept.
				loginStatus.getLoggedInInjector().ifPresent(injector -> new UpdateDownloadedEvent(injector.getInstance(Events.class)));

				logger.info("Downloaded new version, ready to install.");
			}
		} catch (DownloadFailedException e) {
			logger.error("Failed to download update", e);
		} catch (IOException e) {
			logger.error("Failed to store downloaded update", e);
		}

		tryLaunchingUpdateInstallation();
	}

	/**
	 * The source is closed whether or not writing succeeds. A partly written target is deleted.
	 */
	private void store(InputStream source, Path target) throws IOException {
		try (var outputStream = new FileOutputStream(target.toFile())) {
			source.transferTo(outputStream);
		} catch (IOException e) {
			Files.deleteIfExists(target);
			throw e;
		} finally {
			IOUtils.closeSilently(source);
		}
	}

	/**
	 * The first attempt uses initialTimeout. Any IOException, including a timeout, triggers
	 * exactly one retry with six hours. The timeout only bounds waiting for the response, and the
	 * caller streams the body afterwards. A status other than 200 fails without a retry.
	 */
	InputStream download(String url, Duration initialTimeout, HttpClient httpClient) throws DownloadFailedException {
		try {
			HttpResponse<InputStream> response;
			try {
				response = httpClient.send(HttpRequest.newBuilder(URI.create(url)).timeout(initialTimeout).build(), HttpResponse.BodyHandlers.ofInputStream());
			} catch (IOException ignored) {
				// retry once with a generous timeout, e.g. when redirecting takes longer than initialTimeout
				response = httpClient
						.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofHours(6)).build(), HttpResponse.BodyHandlers.ofInputStream());
			}
			if (response.statusCode() != 200) {
				response.body().close();
				throw new IOException("HTTP status " + response.statusCode());
			}
			return response.body();
		} catch (IOException | InterruptedException e) {
			throw new DownloadFailedException(url, e);
		}
	}

	private void tryLaunchingUpdateInstallation() {
		var launcher = Launcher.getPlatformInstance(jaldaNiaPaths, LoggerFactory::getLogger);
		if (jaldaNiaPaths.isUpdateReadyToUnpack()) {
			// only unpack when no browser is open
			if (!launcher.isRunning(Program.browserWrapper)) {
				KeepProcessHierarchyAlive.run(() -> {
					try {
						var process = launcher.launch(Program.updaterPhaseI, true);
						Launcher.awaitCompletion(process); // wait for unpacking to finish
						return process;
					} catch (IOException exception) {
						logger.error("Failed to launch update", exception);
						return Optional.empty();
					}
				});
			}
		}
	}

	String getUrlForCurrentOs(OsDownloadLinks osDownloadLinks) {
		var platformOpt = Platform.getCurrent();
		if (platformOpt.isPresent()) {
			return switch (platformOpt.get()) {
				case linux -> osDownloadLinks.linux();
				// Under Rosetta this picks the aarch64 build even for an x86 JVM.
				case mac -> HostArchitecture.currentIsAarch64() ? osDownloadLinks.macAarch64() : osDownloadLinks.mac();
				case windows -> osDownloadLinks.windows();
			};
		} else {
			// An unknown platform throws unchecked, and the exception escapes checkForUpdate.
			throw new IllegalStateException("No update url available for " + platformOpt);
		}
	}

	public Path getUpdateArtifact() {
		return jaldaNiaPaths.getUpdateArtifact();
	}

	public Path getUpdateArtifactSignature() {
		return jaldaNiaPaths.getUpdateArtifactSignature();
	}

	String getCurrentVersion() {
		return Constants.APP_VERSION;
	}

	/**
	 * @return 0 if the given versions are equal; value smaller than 0 if current is older than nextVersion; value greater than 0 if current is newer than
	 *         nextVersion;
	 */
	int compareVersions(String current, String nextVersion) {
		// Compares one leading word run at a time and recurses on the rest. Example: "1.10.2" vs
		// "1.9.5" gives "1" equal, then "10" vs "9" by length, so 2 - 1 = 1 (current newer).
		var currentMatcher = MAJOR_VERSION_PATTERN.matcher(current);
		var newMatcher = MAJOR_VERSION_PATTERN.matcher(nextVersion);

		if (currentMatcher.find()) {
			var currentMajorVersion = currentMatcher.group(1);
			if (newMatcher.find()) {
				var newMajorVersion = newMatcher.group(1);
				if (currentMajorVersion.equals(newMajorVersion)) {
					return compareVersions(currentMatcher.group(2), newMatcher.group(2));
				} else if (currentMajorVersion.length() == newMajorVersion.length()) {
					// With equal lengths, digit strings compare the same lexically as numerically,
					// e.g. "9" vs "8".
					return currentMajorVersion.compareToIgnoreCase(newMajorVersion);
				} else {
					// A longer run counts as newer, e.g. "10" vs "9" gives 1.
					return currentMajorVersion.length() - newMajorVersion.length();
				}
			} else {
				// a SNAPSHOT suffix is older than the version without it, any other suffix is newer
				return currentMajorVersion.equalsIgnoreCase("SNAPSHOT") ? -1 : 1;
			}
		} else if (newMatcher.find()) {
			var newMajorVersion = newMatcher.group(1);
			// a SNAPSHOT suffix is older than the version without it, any other suffix is newer
			return newMajorVersion.equalsIgnoreCase("SNAPSHOT") ? 1 : -1;
		} else {
			// Both remainders have no word characters, e.g. after "2.0" vs "2.0".
			return 0;
		}
	}

	/**
	 * Carries no payload, friend or backup configuration.
	 */
	private static class UpdateDownloadedEvent extends AbstractEvent<Void> {

		public UpdateDownloadedEvent(Events events) {
			postConstruct(events);
		}

		@Override
		public String getDescription(Translations translations) {
			return translations.get("eventUpdateDownloaded");
		}

		@Override
		public Optional<Long> getFriend() {
			return Optional.empty();
		}

		@Override
		public Optional<UUID> getBackupConfiguration() {
			return Optional.empty();
		}
	}

}
