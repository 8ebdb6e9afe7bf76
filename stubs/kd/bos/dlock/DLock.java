// Stand-in for the ERP platform's distributed lock: one re-entrant lock per key in this process.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {
	private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
	private final ReentrantLock lock;

	private DLock(String key) {
		this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
	}

	public static DLock create(String key, String desc) {
		return new DLock(key);
	}

	public static String getLockInfo(String key) {
		ReentrantLock lock = LOCKS.get(key);
		return lock != null && lock.isLocked() ? "locked: " + key : "free: " + key;
	}

	public void lock() {
		lock.lock();
	}

	public boolean tryLock(long millis) {
		try {
			return lock.tryLock(millis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	public void unlock() {
		if (lock.isHeldByCurrentThread()) {
			lock.unlock();
		}
	}

	@Override
	public void close() {
		unlock();
	}
}
