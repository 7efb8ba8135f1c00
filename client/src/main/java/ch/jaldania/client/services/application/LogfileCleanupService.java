/*
 * Archives and prunes client logfiles once, five minutes after the CDI container creates the bean.
 * It first moves stale ".log" files from the log folder to the old-log folder, then deletes
 * archived files last modified over a year ago. Every I/O failure is logged or absorbed, so one
 * bad file never stops the pass.
 */
package ch.jaldania.client.services.application;

import ch.jaldania.client.services.helpers.ErrorLoggingRunnable;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;

import jakarta.annotation.Priority;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.Initialized;
import jakarta.enterprise.event.Observes;
import jakarta.inject.Inject;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class LogfileCleanupService {
	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	private static final int CLEANUP_DELAY_AFTER_STARTUP_MINUTES = 5;
	private final JaldaNiaPaths jaldaNiaPaths;

	@Inject
	public LogfileCleanupService(JaldaNiaPaths jaldaNiaPaths, ShutdownService shutdownService) {
		// Delegates field setup to the plain constructor, which can build an instance without
		// starting a scheduler.
		this(jaldaNiaPaths);

		// The scheduler's shutdown is registered before the task is queued, so shutdown stops the
		// pending cleanup too.
		ScheduledExecutorService scheduler = ThreadPoolHelper.newScheduler("logfile-cleanup");
		shutdownService.onShutdown(scheduler::shutdown);
		// ErrorLoggingRunnable wraps the cleanup, so the scheduler is handed a logging wrapper,
		// not the bare method.
		scheduler.schedule(new ErrorLoggingRunnable(this::cleanup), CLEANUP_DELAY_AFTER_STARTUP_MINUTES, TimeUnit.MINUTES);
	}

	LogfileCleanupService(JaldaNiaPaths jaldaNiaPaths) {
		this.jaldaNiaPaths = jaldaNiaPaths;
	}

	/**
	 * Called by the CDI container on startup.
	 */
	@SuppressWarnings("unused")
	public void onStart(@Priority(10) @Observes @Initialized(ApplicationScoped.class) Object ignored) {
		// Intentionally left blank, this is a callback for the injection-system.
	}

	/**
	 * Moving comes before deleting, so files archived in this pass are already checked for age.
	 */
	void cleanup() {
		moveLogfilesOfOldVersions(jaldaNiaPaths.getLogFolder(), jaldaNiaPaths.getOldLogFolder());
		deleteLogfilesOlderThanOneYear(jaldaNiaPaths.getOldLogFolder());
	}

	/**
	 * Moves every ".log" file in {@code logFolder} that is not one of the current logfiles into {@code oldLogFolder}.
	 */
	@SuppressWarnings("ConstantConditions")
	private void moveLogfilesOfOldVersions(Path logFolder, Path oldLogFolder) {
		// Matching relies on Path equality, so these paths must equal the entries Files.list
		// produces under logFolder for the current files to be left in place.
		Set<Path> currentLogfiles = Set.of(
			jaldaNiaPaths.getClientDaemonLogfilePath(),
			jaldaNiaPaths.getClientBrowserWrapperLogfilePath(),
			jaldaNiaPaths.getUpdaterLogfilePath()
		);

		try (Stream<Path> logfiles = Files.list(logFolder)) {
			logfiles
				.filter(Files::isRegularFile)
				.filter(logfile -> logfile.getFileName().toString().endsWith(".log"))
				.filter(logfile -> !currentLogfiles.contains(logfile))
				.forEach(logfile -> moveToOldLogFolder(logfile, oldLogFolder));

		} catch (IOException e) {
			logger.warn("Could not list logfiles in " + logFolder, e);
		}
	}

	@SuppressWarnings("ConstantConditions")
	private void moveToOldLogFolder(Path logfile, Path oldLogFolder) {

		try {
			Files.createDirectories(oldLogFolder);
			// REPLACE_EXISTING lets a newer logfile overwrite an archived one with the same name
			// instead of throwing.
			Files.move(logfile, oldLogFolder.resolve(logfile.getFileName()), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			logger.warn("Could not move logfile of old version " + logfile, e);
		}
	}

	/**
	 * Deletes archived logfiles that were last modified more than one year ago.
	 */
	@SuppressWarnings("ConstantConditions")
	private void deleteLogfilesOlderThanOneYear(Path oldLogFolder) {
		if (!Files.isDirectory(oldLogFolder)) { // no archived logfiles yet
			return;
		}

		// Subtracting a calendar year in the local zone handles leap years; from 1 March 2024 the
		// cutoff is 1 March 2023.
		Instant oneYearAgo = ZonedDateTime.now().minusYears(1).toInstant();
		try (Stream<Path> logfiles = Files.list(oldLogFolder)) {
			logfiles
				.filter(Files::isRegularFile)
				.filter(logfile -> lastModified(logfile).isBefore(oneYearAgo))
				.forEach(this::delete);

		} catch (IOException e) {
			logger.warn("Could not list archived logfiles in " + oldLogFolder, e);
		}
	}

	private Instant lastModified(Path logfile) {
		try {
			return Files.getLastModifiedTime(logfile).toInstant();
		} catch (IOException e) {
			// Instant.MAX is never before the cutoff, so a file whose timestamp can't be read is
			// kept, not deleted.
			return Instant.MAX;
		}
	}

	private void delete(Path logfile) {
		try {
			Files.delete(logfile);
		} catch (IOException e) {
			logger.warn("Could not delete logfile " + logfile, e);
		}
	}
}
