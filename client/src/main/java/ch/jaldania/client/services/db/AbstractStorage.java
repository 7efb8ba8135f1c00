/*
 * Manages an embedded H2 database for subclasses. The constructor opens a JDBC connection,
 * deleting the files and reopening once if the open reports a corrupted file. It then builds a
 * Hibernate session factory over the @Entity classes in the entities package and schedules a daily
 * compaction. Subclasses do their work through run, which opens one session per call under the
 * read lock, retries constraint violations, and turns a corrupted secondary index into a rebuild
 * before one more attempt. Compaction, index rebuild and close take the write lock because they
 * close and replace the shared connection and session factory.
 */
package ch.jaldania.client.services.db;

import ch.jaldania.architecture.GuardedBy;
import ch.jaldania.architecture.GuardedByLock;
import ch.jaldania.client.services.helpers.FindClassesHelper;
import ch.jaldania.client.services.helpers.ThreadPoolHelper;
import ch.jaldania.common.clients.db.entities.EntitiesPackage;
import ch.jaldania.common.clients.launcher.JaldaNiaPaths;

import jakarta.persistence.Entity;
import jakarta.persistence.PersistenceException;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.Statement;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.h2.Driver;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.dialect.H2Dialect;
import org.hibernate.exception.ConstraintViolationException;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for stores which use a (embedded) JDBC database.
 */
public abstract class AbstractStorage implements AutoCloseable
{

	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	private static final String jdbcUser = "sa";
	private static final String jdbcPassword = "sa";
	@VisibleForTesting
	static final String H2_STORAGE_BASE = "jdbc:h2:split:";
	/**
	 * Readers are run and getSizeBytes; the writers are compactDatabase, rebuildSecondaryIndex and
	 * close, which replace or close connection and sessionFactory.
	 */
	private final ReentrantReadWriteLock dbLock = new ReentrantReadWriteLock();

	@GuardedBy(lock = GuardedByLock.EXPLICIT_OBJECT, lockObjectName = "dbLock")
	private Connection connection;
	@GuardedBy(lock = GuardedByLock.EXPLICIT_OBJECT, lockObjectName = "dbLock")
	private SessionFactory sessionFactory;

	private final String jdbcUrl;
	private final ScheduledExecutorService compactionScheduler;

	static
	{
		// make sure the driver class is loaded
		new Driver();
	}

	/**
	 * @param jdbcUrl the JDBC URL to connect with
	 */
	AbstractStorage(String jdbcUrl)
	{
		this.jdbcUrl = jdbcUrl;
		try
		{
			Connection connection;
			try
			{
				connection = openConnection(jdbcUrl);
			} catch (SQLNonTransientConnectionException unrecoverableException)
			{
				// Only a message containing "file corrupted" in any case leads to cleaning; other
				// connection failures are rethrown and wrapped below.
				if (!unrecoverableException.getMessage().toLowerCase().contains("file corrupted"))
				{
					throw unrecoverableException;
				}
				logger.error("Failed to mount database: " + jdbcUrl + ", will try cleaning it",
						unrecoverableException);
				cleanDatabase(jdbcUrl);
				// If this second open also fails, its SQLException becomes the RuntimeException
				// below, so construction fails.
				connection = openConnection(jdbcUrl);
			}
			this.connection = connection;
		} catch (SQLException e)
		{
			throw new RuntimeException("Failed again to mount database: " + jdbcUrl, e);
		}

		// Hibernate opens its own c3p0 pooled connections to the same URL; the raw connection is
		// kept for compaction, index rebuild and the path query.
		sessionFactory = createSessionFactory(jdbcUrl);
		compactionScheduler = ThreadPoolHelper.newScheduler("db-compaction");
		// The first compaction runs one hour after construction, then every 24 hours on the
		// scheduler thread.
		compactionScheduler.scheduleAtFixedRate(this::compactDatabase, 1, 24, TimeUnit.HOURS);
	}

	protected static String getJdbcUrl(String jdbcUrlSuffix, JaldaNiaPaths jaldaNiaPaths)
	{
		// For example, suffix "store" with folder /home/u/jn gives
		// "jdbc:h2:split:/home/u/jn/store".
		return H2_STORAGE_BASE + jaldaNiaPaths.getJaldaNiaFolder()
				.toAbsolutePath() + File.separator + jdbcUrlSuffix;
	}

	private Connection openConnection(String jdbcUrl) throws SQLException
	{
		return DriverManager.getConnection(jdbcUrl, jdbcUser, jdbcPassword);
	}

	private void cleanDatabase(String jdbcUrl)
	{
		// For example, "jdbc:h2:split:/data/store" maps to /data/store.mv.db.
		File dbFile = new File(jdbcUrl.replace(H2_STORAGE_BASE, "") + ".mv.db");
		if (dbFile.exists())
		{
			if (!dbFile.delete())
			{
				logger.error("Failed to delete database file: " + dbFile);
			}
		} else
		{
			logger.warn("Database file does not exist: " + dbFile);
		}

		// split parts are numbered from 1 on
		int i = 1;
		// The post-increment tests part i and then advances it, so the delete uses i - 1 for the
		// same file. With parts .1 and .2 present, both are deleted and the loop stops when .3 is
		// missing.
		while (new File(dbFile.getParent(), dbFile.getName() + "." + i++ + ".part").exists())
		{
			if (!new File(dbFile.getParent(), dbFile.getName() + "." + (i - 1) + ".part").delete())
			{
				logger.error("Failed to delete database part " + (i - 1) + ", base-file: " + dbFile);
			}
		}
	}

	private SessionFactory createSessionFactory(String jdbcUrl)
	{
		StandardServiceRegistryBuilder registryBuilder = new StandardServiceRegistryBuilder();
		Properties properties = new Properties();
		properties.setProperty("hibernate.connection.url", jdbcUrl);
		properties.setProperty("hibernate.connection.username", jdbcUser);
		properties.setProperty("hibernate.connection.password", jdbcPassword);
		// With "update", the schema is adjusted every time a factory is built, including after
		// compaction and index rebuild.
		properties.setProperty("hibernate.hbm2ddl.auto", "update");
		properties.setProperty("hibernate.connection.provider_class", "c3p0");
		properties.setProperty("hibernate.connection.driver_class", Driver.class.getName());
		properties.putAll(getSchemaRelatedHibernateProperties());
		registryBuilder.applySettings(properties);

		StandardServiceRegistry registry = registryBuilder.build();

		MetadataSources sources = new MetadataSources(registry);
		// Subclasses choose which entities are mapped by overriding getEntitiesPackage.
		FindClassesHelper.getClassesWithAnnotation(Entity.class, getEntitiesPackage())
				.forEach(sources::addAnnotatedClass);

		Metadata metadata = sources.getMetadataBuilder().build();

		return metadata.getSessionFactoryBuilder().build();
	}

	/**
	 * Hibernate properties which affect the table structures.
	 */
	@VisibleForTesting
	static Map<String, Object> getSchemaRelatedHibernateProperties()
	{
		return Map.of("hibernate.dialect", H2Dialect.class.getName(), "hibernate.id.db_structure_naming_strategy",
				"legacy");
	}

	/**
	 * @return the package name containing all entity classes.
	 */
	protected String getEntitiesPackage()
	{
		return EntitiesPackage.getPackage();
	}

	private void compactDatabase()
	{
		logger.info("Starting database compaction for {}", this);

		long startNanos = System.nanoTime();
		dbLock.writeLock().lock();
		try
		{
			// The factory is closed first so its pooled connections are released before the
			// database shuts down.
			sessionFactory.close();
			try (Statement statement = connection.createStatement())
			{
				// SHUTDOWN COMPACT closes the database itself, so an SQLException here is expected
				// and only logged at debug level.
				statement.execute("SHUTDOWN COMPACT");
			} catch (SQLException e)
			{
				logger.debug("Connection closed after SHUTDOWN COMPACT for {}", this, e);
			}
			connection = openConnection(jdbcUrl);
			sessionFactory = createSessionFactory(jdbcUrl);
		} catch (Exception e)
		{
			// The finally block still releases the write lock, and the completion message is
			// skipped.
			logger.error("Database compaction failed for {}", this, e);
			return;
		} finally
		{
			dbLock.writeLock().unlock();
		}

		long durationMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
		logger.info("Database compaction for {} completed in {} ms", this, durationMs);
	}

	/**
	 * @param readonly if {@code true}, the action is executed in a read-only transaction, else in a read-write txn.
	 * @param runnable the runnable to execute
	 * @return the value computed by the runnable
	 */
	protected <R> R run(boolean readonly, SessionRunnable<R> runnable)
	{
		ReentrantReadWriteLock.ReadLock readLock = dbLock.readLock();
		readLock.lock();
		try
		{
			// Three retries means up to four attempts for constraint violations.
			return tryRun(readonly, runnable, 3);
		} catch (DatabaseIndexFixer.CorruptedSecondaryIndexException e)
		{
			// The read lock is released during the rebuild and held again on return, so the
			// finally unlock below stays balanced.
			if (!rebuildSecondaryIndex(e.index, readLock))
			{
				throw e.originalException;
			}
			try
			{
				return tryRun(readonly, runnable, 3);
			} catch (DatabaseIndexFixer.CorruptedSecondaryIndexException secondHit)
			{
				// Only one repair is made per call; a second corruption surfaces the original
				// persistence exception.
				throw secondHit.originalException;
			}
		} finally
		{
			readLock.unlock();
		}
	}

	private <R> R tryRun(boolean readonly, SessionRunnable<R> runnable, int retriesLeft)
	{
		try (Session session = sessionFactory.openSession())
		{
			final Transaction transaction;
			if (readonly)
			{
				transaction = null;
				// No transaction is started; entities loaded in this session are read-only, so
				// Hibernate does no dirty checking on them.
				session.setDefaultReadOnly(true);
			} else
			{
				transaction = session.beginTransaction();
			}
			R ret = runnable.apply(session);
			if (transaction != null)
			{
				transaction.commit();
			}
			return ret;
		} catch (PersistenceException potentialConcurrencyException)
		{
			// Index corruption is checked before the retry logic, so a corrupted index is never
			// retried here.
			Optional<DatabaseIndexFixer.CorruptedIndex> corruptedIndex = DatabaseIndexFixer.extractCorruptedIndex(
					potentialConcurrencyException);
			if (corruptedIndex.isPresent())
			{
				// the repair is done at the upper execution level (run)
				throw new DatabaseIndexFixer.CorruptedSecondaryIndexException(corruptedIndex.get(),
						potentialConcurrencyException);
			}

			// Only ConstraintViolationException is retried. The failed session has already been
			// closed by try-with-resources, so each attempt opens a fresh session.
			if (retriesLeft <= 0 || !(potentialConcurrencyException instanceof ConstraintViolationException))
			{
				throw potentialConcurrencyException;
			}

			Thread.yield();
			return tryRun(readonly, runnable, retriesLeft - 1);
		}
	}

	/**
	 * Rebuilds the corrupted index under the write lock; the session factory is closed meanwhile and recreated
	 * afterwards.
	 *
	 * @param heldReadLock read lock held while invoking this recovery
	 * @return whether the index was rebuilt
	 */
	private boolean rebuildSecondaryIndex(DatabaseIndexFixer.CorruptedIndex index,
			ReentrantReadWriteLock.ReadLock heldReadLock)
	{
		// A ReentrantReadWriteLock read lock cannot be upgraded; holding it while requesting the
		// write lock would block forever. Other threads may run between these two steps.
		heldReadLock.unlock();
		dbLock.writeLock().lock();

		try
		{
			sessionFactory.close();

			try
			{
				return DatabaseIndexFixer.rebuildIndex(connection, index);
			} finally
			{
				// The factory is recreated in finally so it is replaced even when the rebuild
				// throws.
				this.sessionFactory = createSessionFactory(jdbcUrl);
			}
		} finally
		{
			dbLock.writeLock().unlock();
			// This takes back the read lock that the caller's finally will release.
			heldReadLock.lock();
		}
	}

	private Optional<String> getFilePath()
	{
		try (PreparedStatement pathStatement = connection.prepareStatement(
				"select DATABASE_PATH()"); ResultSet result = pathStatement.executeQuery())
		{
			result.first();
			final String path = result.getString(1);
			if (path != null)
			{
				// Leading "word:" prefixes are stripped. For example, "split:/data/store" gives
				// "/data/store.mv.db".
				return Optional.of(path.replaceAll("^(\\w+:)+", "") + ".mv.db");
			}
		} catch (SQLException e)
		{
			logger.warn("unable to get filePath for " + jdbcUrl, e);

		}
		return Optional.empty();
	}

	/**
	 * @return the size on disk of this database, including its split parts. Or -1 if it cannot be retrieved.
	 */
	public long getSizeBytes()
	{
		// The read lock stops compaction or close from replacing the connection during the path
		// query.
		dbLock.readLock().lock();
		try
		{
			return getFilePath().map(filePath -> {
				long size = new File(filePath).length();
				for (int i = 1; ; i++)
				{
					// File.length returns 0 for a missing file, so the loop ends at the first
					// missing or empty part.
					long splitFileSize = new File(filePath + "." + i + ".part").length();
					if (splitFileSize == 0)
					{
						break;
					}
					size += splitFileSize;
				}
				return size;
			}).orElse(-1L);
		} finally
		{
			dbLock.readLock().unlock();
		}
	}

	@Override
	public void close()
	{
		// This stops further compaction runs. A run already in progress holds the write lock, so
		// the lock call below waits for it.
		compactionScheduler.shutdown();
		dbLock.writeLock().lock();
		try
		{
			sessionFactory.close();

			try
			{
				connection.close();
			} catch (SQLException e)
			{
				logger.error("Could not close database " + connection, e);
			}
		} finally
		{
			dbLock.writeLock().unlock();
		}
	}

	@Override
	public String toString()
	{
		// This text appears in the compaction log messages to identify the store.
		return getClass().getSimpleName() + "{" + jdbcUrl + "}";
	}

	/**
	 * Runnable callback to perform the whole set of operations requested during a given session.
	 */
	@FunctionalInterface
	public interface SessionRunnable<RETURN>
	{

		/**
		 * @return the return value (may be {@code null})
		 */
		RETURN apply(Session session);
	}
}
