/*
 * Lets the read or write lock be held in try-with-resources: opening takes the lock and closing
 * the returned handle releases it.
 */
package ch.jaldania.client.services.helpers;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class CloseableReentrantReadWriteLock extends ReentrantReadWriteLock {
	private final ReadLock readLock;
	private final WriteLock writeLock;

	public CloseableReentrantReadWriteLock() {
		readLock = readLock();
		writeLock = writeLock();
	}

	public AutoCloseableWithoutException openReadOnly() {
		readLock.lock();
		return readLock::unlock;
	}

	public AutoCloseableWithoutException openReadWrite() {
		writeLock.lock();
		return writeLock::unlock;
	}

	/**
	 * close() declares no checked exception, so try-with-resources needs no catch.
	 */
	public interface AutoCloseableWithoutException extends AutoCloseable {
		@Override
		void close();
	}
}
