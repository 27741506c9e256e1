package de.pridanex.core;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Sperren zwischen Start/laufenden Arbeiten und dem Herunterfahren: Arbeiten, die nicht durch einen
 * Shutdown unterbrochen werden dürfen, halten die geteilte Sperre; der Shutdown wartet mit der
 * exklusiven Sperre, bis alle freigegeben sind.
 */
public final class LockContext {

	/**
	 * One lock for the whole process, so the shutdown lock waits for every holder of the shared
	 * lock.
	 */
	private static final ReentrantReadWriteLock LOCK = new ReentrantReadWriteLock();

	private LockContext() {
	}

	public static Lock getSharedLock() {
		return LOCK.readLock();
	}

	/**
	 * Holding this lock keeps any new shared work from starting.
	 */
	public static Lock getShutdownLock() {
		return LOCK.writeLock();
	}
}
