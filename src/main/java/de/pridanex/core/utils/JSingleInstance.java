package de.pridanex.core.utils;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Stellt über eine exklusive Dateisperre sicher, dass eine Ressource (z.B. ein Repository) nur von
 * einem Prozess verwendet wird. Die Sperre bleibt bis zum Ende des Prozesses bestehen.
 */
public class JSingleInstance {

	/** Hält die erworbenen Sperren, damit sie nicht mit ihrem Kanal freigegeben werden */
	private static final List<FileLock> HELD_LOCKS = new ArrayList<>();

	private final boolean alreadyRunning;

	public JSingleInstance(String lockFile) throws IOException {
		// The lock file is created if it is missing and is never deleted. Its existence alone
		// means nothing; only the lock counts.
		FileChannel channel = FileChannel.open(Paths.get(lockFile), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
		FileLock lock;
		try {
			lock = channel.tryLock();
		} catch (OverlappingFileLockException e) {
			lock = null;
		}
		if (lock == null) {
			// Without a lock the channel is closed at once; only successful locks are kept.
			channel.close();
			alreadyRunning = true;
		} else {
			synchronized (HELD_LOCKS) {
				HELD_LOCKS.add(lock);
			}
			alreadyRunning = false;
		}
	}

	public boolean isAlreadyRunning() {
		return alreadyRunning;
	}
}
