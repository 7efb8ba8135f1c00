/*
 * Keeps one ClientStorage per friend of the logged-in user, created on first request and cached by
 * friend id. All storages share one single-thread executor, so their initial size calculations run
 * one after another, and that executor is shut down through the ShutdownService. Moving the backup
 * location first updates the configured path and then moves every cached storage's folder. A CDI
 * factory builds the pool once a LoggedInUser is available.
 */
package ch.jaldania.client.services.db;

import ch.jaldania.client.services.config.CrowConfigurationService;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;
import ch.jaldania.client.services.lifecycle.ShutdownService;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;
import ch.jaldania.client.services.state.login.LoggedInUser;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;
import ch.jaldania.common.models.user.User;
import ch.jaldania.common.models.user.UserInfo;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;
import jakarta.validation.constraints.NotNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

public class ClientStoragePool {

	private final LoggedInUser loggedInUser;
	private final CrowConfigurationService configurationService;
	/**
	 * One worker thread serves every storage, so a large folder's initial walk delays the size
	 * totals of storages created after it.
	 */
	private final ExecutorService executor = ThreadPoolHelper.newSingleThreadExecutor("client-storage");
	private final ConcurrentHashMap<Long, ClientStorage> clientStorageByUser = new ConcurrentHashMap<>();
	private final JaldaNiaPaths jaldaNiaPaths;

	public ClientStoragePool(LoggedInUser loggedInUser, CrowConfigurationService configurationService, ShutdownService shutdownService, JaldaNiaPaths jaldaNiaPaths) {
		this.loggedInUser = loggedInUser;
		this.configurationService = configurationService;
		shutdownService.onShutdown(executor::shutdown);
		this.jaldaNiaPaths = jaldaNiaPaths;
	}

	public ClientStorage getInstanceFor(UserInfo friend) {
		return getInstanceForFriend(friend.id());
	}

	public ClientStorage getInstanceForFriend(long id) {
		// computeIfAbsent gives concurrent first requests for the same id a single shared
		// instance, so within this pool each folder is tracked by one storage.
		return clientStorageByUser.computeIfAbsent(id, this::createNewInstanceFor);
	}

	/**
	 * Runs inside computeIfAbsent while the map entry is held, so it must not touch
	 * clientStorageByUser.
	 */
	protected ClientStorage createNewInstanceFor(Long friendId) {
		return new ClientStorage(loggedInUser.getId(), friendId, configurationService, executor, jaldaNiaPaths);
	}

	public void changeDirectory(Path newDirectoryBase, List<User> friends) throws IOException {
		friends.stream().map(User::toUserInfo).forEach(this::getInstanceFor); 	// make sure every friend has an instance, otherwise we will need to handle users created concurrently
		// The new path is set before any folder moves, so storages created after this point
		// resolve under the new base; if a move throws, the storages after it in the loop stay in
		// the old base.
		configurationService.setBackupsPath(newDirectoryBase);
		for (var clientStorage : clientStorageByUser.values()) {
			clientStorage.changeDirectory(newDirectoryBase);
		}
	}

	public StorageOverview getStorageOverview() {
		// Reports the total and usable bytes of the file store holding the backups path, not the
		// space the storages use.
		var backupDirectory = configurationService.getBackupsPath(jaldaNiaPaths).toFile();
		return new StorageOverview(
			backupDirectory.getTotalSpace(),
			backupDirectory.getUsableSpace()
		);
	}

	@Override
	public String toString() {
		return "ClientStoragePool{" +
			"user=" + loggedInUser +
			", configService=" + configurationService +
			", friends=" + clientStorageByUser +
			'}';
	}

	@Dependent
	public static class Factory implements LoggedInObjectFactory<ClientStoragePool> {
		private final CrowConfigurationService configurationService;
		private final ShutdownService shutdownService;
		private final JaldaNiaPaths jaldaNiaPaths;

		@Inject
		public Factory(CrowConfigurationService configurationService, ShutdownService shutdownService, JaldaNiaPaths jaldaNiaPaths) {
			this.configurationService = configurationService;
			this.shutdownService = shutdownService;
			this.jaldaNiaPaths = jaldaNiaPaths;
		}

		@Override
		public Set<Class<?>> getPreRequiredTypes() {
			// Declaring LoggedInUser as required means build is only called once a logged-in user
			// exists.
			return Set.of(LoggedInUser.class);
		}

		@Override
		public ClientStoragePool build(PreRequiredTypes preRequiredTypes) {
			return new ClientStoragePool(preRequiredTypes.getRequiredType(LoggedInUser.class), configurationService, shutdownService, jaldaNiaPaths);
		}
	}

	/**
	 * Both values are byte counts from File.getTotalSpace and File.getUsableSpace.
	 */
	public record StorageOverview(@NotNull Long totalSize, @NotNull Long freeSize) {
	}
}
