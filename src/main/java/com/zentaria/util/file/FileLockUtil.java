package com.zentaria.util.file;

import com.zentaria.util.methods.FlFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Locks on model files. A lock is a file beside the model (its name and <code>.lock</code>) that names the kind of
 * lock, the user that holds it and the time it was taken. A user lock keeps other users from writing the model; a
 * read-only lock keeps everybody from writing it.
 */
public class FileLockUtil {

	public enum LockType {
		NONE,
		USER,
		READ_ONLY
	}

	/**
	 * Takes the user lock on the file, unless another user or a read-only lock holds it.
	 *
	 * @return true if the current user holds the lock
	 */
	public static synchronized boolean acquireLock(File file) {
		// synchronized guards only this JVM; other processes see just the lock file.
		Properties lock = readLock(file);
		// A read-only lock blocks even the user who set it.
		if (lock != null && (getType(lock) == LockType.READ_ONLY || !isCurrentUser(lock))) {
			return false;
		}
		// Also reached when the current user already holds the lock, which rewrites it, so the
		// lock time becomes now.
		writeLock(file, LockType.USER);
		return true;
	}

	/**
	 * @return true if the current user's lock was released
	 */
	public static synchronized boolean releaseLock(File file) {
		// Only the current user's USER lock is removed; false also covers a failed delete.
		Properties lock = readLock(file);
		return lock != null && getType(lock) == LockType.USER && isCurrentUser(lock)
				&& FlFileUtil.deleteFile(getLockFile(file));
	}

	public static synchronized void addReadOnly(File file) {
		// Overwrites any lock, even another user's USER lock, and records the current user as its
		// holder.
		writeLock(file, LockType.READ_ONLY);
	}

	public static synchronized void removeReadOnly(File file) {
		if (getLockType(file) == LockType.READ_ONLY) {
			FlFileUtil.deleteFile(getLockFile(file));
		}
	}

	public static boolean isReadOnly(File file) {
		return getLockType(file) == LockType.READ_ONLY;
	}

	/**
	 * @return the user that holds the lock, or null if there is none
	 */
	public static String getLockingUser(File file) {
		Properties lock = readLock(file);
		return lock != null ? lock.getProperty("user") : null;
	}

	/**
	 * @return the time the lock was taken, in milliseconds since 1970, or 0 if there is none
	 */
	public static long getLockingTime(File file) {
		Properties lock = readLock(file);
		// Long.parseLong throws NumberFormatException if the time is missing or not a number.
		return lock != null ? Long.parseLong(lock.getProperty("time")) : 0;
	}

	public static LockType getLockType(File file) {
		Properties lock = readLock(file);
		return lock != null ? getType(lock) : LockType.NONE;
	}

	private static LockType getType(Properties lock) {
		// valueOf throws for a missing or unknown type name.
		return LockType.valueOf(lock.getProperty("type"));
	}

	private static boolean isCurrentUser(Properties lock) {
		// Users are matched by the JVM's user.name, so two sessions of one user share a lock.
		return System.getProperty("user.name").equals(lock.getProperty("user"));
	}

	private static File getLockFile(File file) {
		return new File(file.getPath() + ".lock");
	}

	private static Properties readLock(File file) {
		File lockFile = getLockFile(file);
		// No lock file means no lock; an unreadable one throws UncheckedIOException.
		if (!lockFile.isFile()) {
			return null;
		}
		Properties lock = new Properties();
		try (InputStream in = new FileInputStream(lockFile)) {
			lock.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return lock;
	}

	private static void writeLock(File file, LockType type) {
		Properties lock = new Properties();
		lock.setProperty("type", type.name());
		lock.setProperty("user", System.getProperty("user.name"));
		lock.setProperty("time", String.valueOf(System.currentTimeMillis()));
		try (OutputStream out = new FileOutputStream(getLockFile(file))) {
			lock.store(out, null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
